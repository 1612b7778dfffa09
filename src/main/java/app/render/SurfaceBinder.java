/*
 * Sets cached GL state (colour, lighting, blending, alpha test, diffuse textures) for the
 * renderer's current surface, and decides whether a mesh belongs in the current pass.
 * renderSurface picks a path by surface state: null goes to applyLightingMaps, usesSurface false
 * to applySurfaceStandard, and usesSurface true to applySurface. It acts only while colorOverride
 * is set. needsDraw makes the same split to judge transparency, counting opaque-pass skips in
 * renderer.transparentCount. enableBlend and disableBlend pair the blend state with depth writes.
 */
package app.render;

import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Renderer.Pass;
import com.ixledex.shader.ShaderCaps;
import com.ixledex.texture.TextureID;

public final class SurfaceBinder {
    final Renderer renderer;
    public SurfaceBinder(Renderer renderer) {
        this.renderer = renderer;
    }
    /**
     * Lighting and the two-sided model are switched off before setDefaultMaterial, and
     * normalsEnabled is read afterwards so it reflects the disabled state. Without renderState,
     * the colour is reset and alpha test is turned off.
     */
    private final void applyLightingMaps(final MapList maps) {
        final GLStateCache glc = renderer.stateCache;
        final boolean opaque = (glc.opacity < 1);
        if (renderer.renderState != null) {
            glc.setColorWithAlpha(renderer.renderState.color, opaque);
        } else {
            glc.resetColorWithOpacity();
            glc.setAlphaTest(false);
        }
        //Unlit, one-sided, default material
        glc.disableLighting();
        glc.disableLightModel();
        glc.setDefaultMaterial(opaque, false);
        renderer.normalsEnabled = glc.lightingEnabled;
        setDiffuseMaps(maps);
    }
    /**
     * Acts only without a shader; with one, textures come from bindMaterial. With maps present but
     * no active Diffuse map, nothing changes. The Diffuse2 map is bound to unit 1 only alongside
     * an active Diffuse map.
     */
    private final void setDiffuseMaps(final MapList maps) {
        final GLStateCache glc = renderer.stateCache;
        final boolean useShader = renderer.shader != null;
        if (!useShader) {
            if (maps == null || !renderer.texCoordsFlag) glc.unbindTexture(0); else {
                if (maps.hasActiveMap(Map.MapType.Diffuse)) {
                    renderer.texCoordsEnabled = true;
                    // Second diffuse map goes to unit 1
                    if (maps.hasActiveMap(Map.MapType.Diffuse2)) {
                        glc.bindTexture(maps.get(Map.MapType.Diffuse2).getTextureID(), 1);
                    }
                    Map map = maps.get(Map.MapType.Diffuse);
                    glc.bindTexture(map.getTextureID(), 0);
                    renderer.diffuseUTile = map.uTile;
                    renderer.diffuseVTile = map.vTile;
                    renderer.diffuseUOffset = map.uOffset;
                    renderer.diffuseVOffset = map.vOffset;
                }
            }
        }
    }
    //Returns false if mesh or surface is transparent when drawing opaque pass
    //or if mesh is opaque when drawing in transparent pass
    public final boolean needsDraw() {
        // Without colorOverride, meshes are drawn only in the All and Opaque passes.
        if (!renderer.stateCache.colorOverride) {
            return renderer.pass == Pass.All || renderer.pass == Pass.Opaque;
        }
        //Check if mesh is transparent
        final boolean opaque = (renderer.stateCache.opacity < 1);
        ISurface surface = renderer.surface;
        boolean transparent;
        float transparency;
        if (surface != null && renderer.usesSurface) {
            if (!renderer.usesSurface) return false;
            TextureID.AlphaMode mapAlphaMode = ((Surface) surface).getAlphaMode();
            transparent = (opaque || mapAlphaMode.isBlend());
            transparency = opaque ? renderer.stateCache.opacity : 1;
        } else {
            SurfaceStandard surfaceStandard = (SurfaceStandard) surface;
            final boolean opacityMapActive = renderer.shader != null && renderer.shader.isActive(ShaderCaps.OpacityMap);
            transparent = (opaque || surfaceStandard != null && (surfaceStandard.hasAlpha() || surfaceStandard.getMapAlphaMode(opacityMapActive) == TextureID.AlphaMode.AlphaBlend));
            transparency = opaque ? renderer.stateCache.opacity : (surfaceStandard != null ? 1f - surfaceStandard.getTransparency() : 1);
        }
        // In the Opaque pass a transparent mesh is counted and skipped. In the Transparent pass
        // only transparent meshes draw. A transparency of 0 skips the mesh in every pass, e.g. a
        // SurfaceStandard whose getTransparency is 1 while the opacity is at least 1.
        if (renderer.pass == Pass.Opaque && transparent) {renderer.transparentCount++; return false;}
        return (renderer.pass != Pass.Transparent || transparent) && transparency > 0;
    }
    public final void renderSurface() {
        // Leaves all state untouched when colorOverride is off.
        if (renderer.stateCache.colorOverride) {
            final ISurface surface = renderer.surface;
            if (surface == null) applyLightingMaps(null); else if (!renderer.usesSurface) {
                applySurfaceStandard((SurfaceStandard) surface);
            } else if (renderer.usesSurface) {
                applySurface((Surface) surface);
            }
        }
    }
    /**
     * Lighting follows isReceiveLight, and the two-sided model is changed only when the surface is
     * lit. Alpha test is on only without a shader, without alpha, and in AlphaTest map mode.
     */
    private final void applySurfaceStandard(final SurfaceStandard surface) {
        final GLStateCache glc = renderer.stateCache;
        final boolean opaque = (glc.opacity < 1);
        final boolean useShader = renderer.shader != null;
        final MapList maps = surface.getMapList();
        if (surface.isReceiveLight()) {
            glc.enableLighting();
            if (surface.isTwoSided()) glc.enableLightModel(); else glc.disableLightModel();
        } else glc.disableLighting();
        final boolean opacityMapActive = useShader && renderer.shader.isActive(ShaderCaps.OpacityMap);
        final boolean hasAlpha = surface.hasAlpha() || opaque;
        final TextureID.AlphaMode mapAlphaMode = surface.getMapAlphaMode(opacityMapActive);
        // Colour alpha is written only when the cache has not yet enabled blending; outside the
        // Transparent pass, enableBlend turns blending on and depth writes off.
        if (!glc.blendEnabled && (hasAlpha || mapAlphaMode == TextureID.AlphaMode.AlphaBlend)) {
            if (renderer.pass != Pass.Transparent) enableBlend();
            glc.setColor2(1, 1, 1, opaque ? renderer.stateCache.opacity : 1 - surface.getTransparency());
        }
        glc.setAlphaTest(!useShader && !hasAlpha && mapAlphaMode == TextureID.AlphaMode.AlphaTest);
        renderer.stateCache.setSurfaceMaterial(opaque, surface);
        renderer.normalsEnabled = glc.lightingEnabled;
        setDiffuseMaps(maps);
    }
    /**
     * Without a shader it falls back to applyLightingMaps with the surface's maps. With a shader,
     * tiling is reset to 1 and offsets to 0, and texture coordinates and normals are always
     * enabled.
     */
    private final void applySurface(final Surface surface) {
        final GLStateCache glc = renderer.stateCache;
        final boolean opaque = (glc.opacity < 1);
        final boolean useShader = renderer.shader != null;
        if (!useShader) {
            applyLightingMaps(surface.getMapList());
        } else {
            TextureID.AlphaMode alphaMode = surface.getAlphaMode();
            if (!glc.blendEnabled && alphaMode.isBlend() && renderer.pass != Pass.Transparent) enableBlend();
            glc.setAlphaTest(alphaMode == TextureID.AlphaMode.AlphaTest);
            glc.setAlphaMode(alphaMode);
            glc.setSurface(opaque, surface);
            renderer.diffuseUTile = 1;
            renderer.diffuseVTile = 1;
            renderer.diffuseUOffset = 0;
            renderer.diffuseVOffset = 0;
            renderer.texCoordsEnabled = true;
            renderer.normalsEnabled = true;
        }
    }
    /**
     * Turns cache blending on and depth writes off; disableBlend does the opposite and also resets
     * the colour.
     */
    public final void enableBlend() {
        final GLStateCache glc = renderer.stateCache;
        glc.enableBlend();
        glc.setDepthWrite(false);
    }
    /**
     * Reverses enableBlend and also resets the cached colour.
     */
    public final void disableBlend() {
        final GLStateCache glc = renderer.stateCache;
        glc.disableBlend();
        glc.setDepthWrite(true);
        glc.resetColor();
    }
}

/*
 * Draws one scene object according to the bit flags of the renderer's render mode and the
 * requested pass. render first draws optional helpers, a world axis and a skeleton, then picks a
 * polygon mode and draws the object through the base renderer in one of three ways: plain opaque
 * and transparent passes, an alpha-blended pass, or a colour-masked pre-pass followed by an
 * alpha-blended pass. Overlays from the overlay and shadow renderers and the bounding volume
 * follow, but only when the opaque pass is drawn. State changes go through the renderer and its
 * state cache, and each alpha-reference change is paired with restoreState.
 */
package app.render;

import com.ixledex.math.ITransformable;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.IRenderer;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Draws an object according to the render mode flags of the renderer's options: polygon mode,
 * opaque/transparent passes, wireframe overlay with polygon offset, extra overlays, world axis
 * and bounding volume.
 */
public final class RenderPassDispatcher {
    /**
     * Supplies GL state, pass selection, options, statistics and the bounding drawer; the three
     * IRenderer fields do the actual drawing.
     */
    private final Renderer renderer;
    private final IRenderer baseRenderer;
    private final IRenderer overlayRenderer;
    private final IRenderer shadowRenderer;

    /**
     * Scratch values reused on every render call instead of allocating new ones; their contents
     * only matter within one call.
     */
    private final com.ixledex.math.Vec3 boundsSize = new com.ixledex.math.Vec3();
    private final com.ixledex.math.Mat4x4   tmpMatrix    = new com.ixledex.math.Mat4x4();
    private final com.ixledex.math.Transform tmpTransform = new com.ixledex.math.Transform();

    public RenderPassDispatcher(Renderer renderer, IRenderer baseRenderer,
                                IRenderer overlayRenderer, IRenderer shadowRenderer) {
        this.renderer        = renderer;
        this.baseRenderer    = baseRenderer;
        this.overlayRenderer = overlayRenderer;
        this.shadowRenderer  = shadowRenderer;
    }

    /**
     * Renders the opaque and/or transparent pass as requested, then the wireframe overlay when
     * both bits 0x01 and 0x10 of the flags are set.
     */
    private void renderByPass(Object object, int renderFlags, Renderer.Pass pass) {
        // In the All pass opaque is drawn first, then transparent only if the renderer reports
        // transparentCount above zero; a Transparent pass draws it regardless.
        if (pass == Renderer.Pass.All || pass == Renderer.Pass.Opaque) {
            renderer.setPass(Renderer.Pass.Opaque);
            baseRenderer.render(object);
        }
        if ((pass == Renderer.Pass.All && renderer.transparentCount > 0) || pass == Renderer.Pass.Transparent) {
            renderer.setPass(Renderer.Pass.Transparent);
            // The transparent draw uses an alpha reference of -1, which restoreState undoes right
            // after.
            renderer.setAlphaReference(-1.0F);
            baseRenderer.render(object);
            renderer.restoreState();
        }
        // 17 is 0x01|0x10, so for example mode 0x13 gets the overlay and mode 0x03 does not.
        if ((renderFlags & 17) == 17) {
            renderPolygonOffset(object);
        }
    }

    private void renderPolygonOffset(Object object) {
        IGL gl = renderer.stateCache.gl;
        // The wire overlay ignores passes, uses noMaterial and the reset colour, and draws with
        // polygon mode 6913 while line offset is on; the polygon mode is not restored here.
        renderer.setPass(Renderer.Pass.All);
        renderer.stateCache.resetColorWithOpacity();
        renderer.setMaterial("noMaterial");
        renderer.stateCache.setPolygonMode(6913);
        gl.glEnable(10754); // POLYGON_OFFSET_LINE
        gl.glPolygonOffset(Renderer.POLYGON_OFFSET_SCALE, Renderer.POLYGON_OFFSET_UNITS);
        baseRenderer.render(object);
        gl.glDisable(10754); // POLYGON_OFFSET_LINE
    }

    private void renderAlphaBlended(Object object, int renderFlags, float alpha) {
        // The whole object is drawn in one All pass with alpha as the reference; the optional bit
        // 0x10 overlay is drawn before restoreState, so it shares that alpha state.
        renderer.setPass(Renderer.Pass.All);
        renderer.setAlphaReference(alpha);
        baseRenderer.render(object);
        if ((renderFlags & 16) != 0) {
            renderPolygonOffset(object);
        }
        renderer.restoreState();
    }

    /** Renders the object for the given pass according to the current render mode. */
    public final void render(Object object, Renderer.Pass pass) {
        // The two booleans say which pass families this call may draw; both are true for Pass.All.
        IGL gl = renderer.stateCache.gl;
        GLStateCache stateCache = renderer.stateCache;
        RenderOptions renderOptions = renderer.renderOptions;
        int renderMode = renderOptions.getRenderMode();
        boolean drawOpaquePass = pass == Renderer.Pass.All || pass == Renderer.Pass.Opaque;
        boolean drawTransparentPass = pass == Renderer.Pass.All || pass == Renderer.Pass.Transparent;

        // World-space axis indicator, sized after the object's axis-aligned bounding box.
        if (drawOpaquePass && renderOptions.isDrawWorldAxis() && object instanceof IBoundable) {
            com.ixledex.visibility.IVolume aabb = ((IBoundable) object)
                    .getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX));
            Box box = Volumes.asBox(aabb);

            if (box != null) {
                box.getSize(boundsSize);
                // The axis length is the largest box extent; a 2×5×1 box gives scale 5 and a line
                // width of 0.2.
                float scale = MathFunc.max(MathFunc.max(boundsSize.x, boundsSize.y), boundsSize.z);

                stateCache.disableLighting();
                stateCache.disableBlend();
                gl.glLineWidth(scale / 25.0f);
                Shapes.renderOnce(gl, Shapes.createAxis(null, scale), null);
                gl.glLineWidth(1.0F);
                renderer.stats.newBatch(6, 6);
                // Lighting and blend stay off after the axis; only the colour and line width are
                // reset.
                stateCache.resetColor();
            }
        }

        // Bits 0xE000 (8192, 16384, 32768) select skeleton drawing and are passed to drawSkeleton
        // as is.
        int modelFlags = renderMode & 57344;

        // The class check is exact, so subclasses of Model never get a skeleton.
        if (drawOpaquePass && modelFlags != 0 && object.getClass() == Model.class) {
            renderer.boundingDrawer.drawSkeleton((Model) object, modelFlags);
        }

        // Polygon mode is chosen per render mode.
        if ((renderMode & 7) != 0) {
            // Bit 2 wins over bit 4, and bit 1 alone gives 6914; mode 6 gets 6913, mode 5 gets
            // 6912, mode 1 gets 6914.
            if ((renderMode & 2) != 0) {
                stateCache.setPolygonMode(6913);
            } else if ((renderMode & 4) != 0) {
                stateCache.setPolygonMode(6912);
            } else {
                stateCache.setPolygonMode(6914);
            }
            renderByPass(object, renderMode, pass);
        } else if ((renderMode & 8) != 0) {
            float transparentAlpha = renderOptions.getTransparentAlpha();
            // An alpha of 1 or more is drawn like the plain path; values between 0 and 1 are drawn
            // only when the transparent pass is allowed; 0 or below draws nothing.
            if (transparentAlpha >= 1.0F) {
                stateCache.setPolygonMode(6914);
                renderByPass(object, renderMode, pass);
            } else if (drawTransparentPass && transparentAlpha > 0.0F) {
                stateCache.setPolygonMode(6914);
                renderAlphaBlended(object, renderMode, transparentAlpha);
            }
        } else if ((65536 & renderMode) != 0) {
            // Bit 8 is tested first, so with both bit 8 and 65536 set only the bit-8 path runs;
            // the alpha rules here are the same.
            float transparentAlpha = renderOptions.getTransparentAlpha();
            if (transparentAlpha >= 1.0F) {
                stateCache.setPolygonMode(6914);
                renderByPass(object, renderMode, pass);
            } else if (drawTransparentPass && transparentAlpha > 0.0F) {
                stateCache.setPolygonMode(6914);
                IGL maskGl = renderer.stateCache.gl;
                // Depth-only pre-pass with colour writes disabled.
                renderer.setPass(Renderer.Pass.All);
                maskGl.glColorMask(false,false,false,false);
                baseRenderer.render(object);
                maskGl.glColorMask(true,true,true,true);

                // Then the alpha-blended pass.
                renderAlphaBlended(object, renderMode, transparentAlpha);
            }
        }

        // Bit 1024 draws the overlay renderer fully opaque in the opaque pass, or with the alpha
        // reference in the transparent pass; an alpha of 0 or below skips it.
        boolean drawAxis = (renderMode & 1024) != 0;
        if (drawAxis) {
            float transparentAlpha = renderOptions.getTransparentAlpha();

            if (drawOpaquePass && transparentAlpha >= 1.0F) {
                stateCache.setPolygonMode(6914);
                renderer.setPass(Renderer.Pass.All);
                stateCache.disableLightingAndTexture();
                overlayRenderer.render(object);
            } else if (drawTransparentPass && transparentAlpha > 0.0F && transparentAlpha < 1.0F) {
                stateCache.setPolygonMode(6914);
                renderer.setPass(Renderer.Pass.All);
                stateCache.disableLightingAndTexture();
                renderer.setAlphaReference(transparentAlpha);
                overlayRenderer.render(object);
                renderer.restoreState();
            }
        }

        // The remaining overlays are only drawn in the opaque pass.
        if (!drawOpaquePass) {
            // A Transparent-only pass ends here, so overlays, shadows and the bounding volume are
            // drawn only in All or Opaque passes.
            return;
        }

        // Bits 256 and 512 draw the overlay renderer with polygon modes 6914 and 6913; with both
        // set it draws twice.
        if ((renderMode & 256) != 0) {
            stateCache.setPolygonMode(6914);
            renderer.setPass(Renderer.Pass.All);
            stateCache.disableLightingAndTexture();
            overlayRenderer.render(object);
        }
        if ((renderMode & 512) != 0) {
            stateCache.setPolygonMode(6913);
            renderer.setPass(Renderer.Pass.All);
            stateCache.disableLightingAndTexture();
            overlayRenderer.render(object);
        }
        // Bit 4096 sends the object to the shadow renderer with lighting and texture off.
        if ((renderMode & 4096) != 0) {
            renderer.setPass(Renderer.Pass.All);
            stateCache.disableLightingAndTexture();
            shadowRenderer.render(object);
        }
        if (renderOptions.isDrawBoundingVolume() && object instanceof IBoundable) {
            MatrixStack modelview = gl.getGLc().getModelview();
            boolean applyTransform;
            if (object instanceof ITransformable) {
                ((ITransformable) object).getTransform(tmpTransform);
            } else {
                tmpTransform.setIdentity();
            }
            // The modelview is pushed only for a non-identity transform and popped under the same
            // test, keeping push and pop balanced.
            applyTransform = !tmpTransform.isIdentity();
            if (applyTransform) {
                modelview.push();
                modelview.multiply3x4(tmpTransform.getMatrix(tmpMatrix));
            }

            // Objects that are not ITransformable use identity, so their volume is drawn in the
            // current modelview space.
            renderer.boundingDrawer.drawBoundable((IBoundable) object);

            if (applyTransform) {
                modelview.pop();
            }
        }
    }
}

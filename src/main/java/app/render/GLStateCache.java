/*
 * Keeps a shadow copy of OpenGL and material state so that each setter issues a GL call only when
 * the requested value differs from the cached one. init must run once before any other call: it
 * reads which features the context supports, forces every cached flag and the real GL state to a
 * known baseline, and then binds unit 0. Later calls use those feature flags to choose between
 * fixed-function calls, multitexture calls and alpha-to-coverage. reset brings the state back to
 * the same baseline through the cached setters. release tears down the GL references so that init
 * may be called again.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.RenderState;
import com.ixledex.texture.TextureID;

public final class GLStateCache {

    /**
     * Null until init and again after release; init throws if this is already set.
     */
    public IGLApi glApi;
    public IGL gl;

    /**
     * Last surface given to setSurface or setSurfaceMaterial; setDefaultMaterial clears it, so the
     * next setSurfaceMaterial call always uploads material values.
     */
    public ISurface surface;
    /**
     * Gates setColor2: while false, every color setter that goes through setColor2 leaves the GL
     * color alone.
     */
    public boolean colorOverride;
    /**
     * True only after setSurface; setSurfaceMaterial and setDefaultMaterial clear it, so the next
     * setSurface call applies the default material and color again.
     */
    public boolean surfaceBound;
    public boolean fixedPipeline;
    public boolean normalizeEnabled = true;
    /**
     * Alpha used by colored materials and by resetColorWithOpacity, and used in place of the
     * color's alpha when setColorWithAlpha is flushed.
     */
    public float opacity;

    /**
     * Shared per GL context through getVao, so a second init on the same context reuses it.
     */
    protected HwVao vao;
    protected boolean vaSupported;
    protected boolean vboMapSupported;

    protected boolean blendEnabled;
    protected int polygonMode;
    protected boolean lightingEnabled;
    protected boolean lightModelEnabled;

    /**
     * Holds only AlphaBlend, Additive or AdditiveMax, because setAlphaMode maps every other mode
     * to AlphaBlend.
     */
    private TextureID.AlphaMode alphaMode;
    /**
     * True means the blend equation is currently GL_MAX; false means GL_FUNC_ADD.
     */
    private boolean blendEquationAdditive;
    private boolean alphaTest; // alpha to coverage, multi sampling
    private boolean normalizeState;
    private boolean alphaToCoverage;
    private boolean multiTexturing;

    private boolean depthTest;
    private boolean depthWrite;

    private boolean cullEnabled;
    private boolean cullBack;

    /**
     * Starts at -1 so the first activateTexUnit call always issues glActiveTexture; without
     * multitexturing it never changes.
     */
    private int activeTexUnit;
    private float materialAlpha;
    /**
     * One slot per map type, holding the target last bound on that texture unit; idCache holds the
     * texture id, and both together decide whether a bind can be skipped.
     */
    private final int[] targetCache;
    private final int[] idCache;

    /**
     * Both arrays are sized to the number of map types, so the valid unit indices run from 0 to
     * Map.MapType.size() - 1.
     */
    public GLStateCache() {
        int len = Map.MapType.size();
        targetCache = new int[len];
        idCache = new int[len];
    }

    public final void init(IGLApi glApi) {
        if (this.glApi != null) {
            throw new IllegalStateException();
        }

        this.glApi = glApi;
        gl = glApi.getGL();

        // Must come after gl is set, because getVao reads the VAO from this context's object
        // store.
        vao = getVao(gl);

        lightingEnabled = false;
        blendEnabled = alphaTest = false;
        alphaMode = TextureID.AlphaMode.AlphaBlend;
        blendEquationAdditive = false;
        depthTest = true;
        depthWrite = true;

        cullEnabled = false;
        cullBack = true;

        // Marks every unit as already holding GL_TEXTURE_2D with id 0, so the unbindAllTextures
        // call below issues no GL calls for units 1 and up.
        for (int i = 0; i < targetCache.length; i ++) {
            targetCache[i] = gl.GL_TEXTURE_2D;
            idCache[i] = 0;
        }

        targetCache[0] = 0; // forces unit 0 to be rebound on first unbind
        activeTexUnit = -1;
        polygonMode = gl.GL_FILL;
        normalizeState = false;

        // Alpha to coverage needs both the global setting and the extension; when it is on,
        // setAlphaTest uses it in place of the fixed-function alpha test.
        alphaToCoverage = IxleDex.get().isUseAlphaToCoverage() && gl.isSupported(GLApiExt.textureAlphaToCoverage);
        multiTexturing = gl.isSupported(GLApiExt.multiTexturing);
        fixedPipeline = gl.isSupported(GLApiExt.fixedPipeline);
        vaSupported = gl.isSupported(GLApiExt.va);
        gl.isSupported(GLApiExt.vbo);
        vboMapSupported = gl.isSupported(GLApiExt.vboMap);

        // Fixed function pipeline
        if (fixedPipeline) {
            gl.glDisable(gl.GL_NORMALIZE);
            gl.glDisable(gl.GL_LIGHTING);
            gl.glDisable(gl.GL_ALPHA_TEST);
            // Only sets the threshold: a fragment passes once its alpha is at least 0.5, but the
            // test stays off until setAlphaTest(true).
            gl.glAlphaFunc(gl.GL_GEQUAL, 0.5f);
        }

        // Depth
        gl.glEnable(gl.GL_DEPTH_TEST);
        gl.glDepthMask(true);

        // Setting the cache to true first makes disableLightModel actually send the two-sided off
        // value, because that call acts only when the cache says the model is on.
        lightModelEnabled = true;
        disableLightModel();

        // Runs before any surface is bound, so it also clears surface and surfaceBound.
        setDefaultMaterial(false, false);
        gl.glDisable(gl.GL_BLEND);
        // The blend function and the GL_FUNC_ADD equation that GL starts with match alphaMode and
        // blendEquationAdditive as set above, so later setAlphaMode calls compare against real
        // state.
        gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);

        if (alphaToCoverage) {
            gl.glDisable(gl.GL_SAMPLE_ALPHA_TO_COVERAGE);
        }

        // Must precede unbindAllTextures so that, without multitexturing, unit 0 is the one being
        // reset.
        activateTexUnit(0);
        unbindAllTextures();

        gl.glPolygonMode(gl.GL_FRONT_AND_BACK, polygonMode);
        gl.glDisable(gl.GL_CULL_FACE);
        gl.glCullFace(gl.GL_BACK);
    }

    /**
     * The caller must already have made the unit active; this only binds and records the pair in
     * the caches.
     */
    private void bindTextureUnit(int unit, int target, int targetId) {
        gl.glBindTexture(target, targetId);
        targetCache[unit] = target;
        idCache[unit] = targetId;
    }

    /**
     * Does nothing without multitexturing, because only unit 0 exists then.
     */
    private void activateTexUnit(int unit) {
        if (multiTexturing && activeTexUnit != unit) {
            gl.glActiveTexture(gl.GL_TEXTURE0 + unit);
            activeTexUnit = unit;
        }
    }

    private void setBlendEquation(boolean additive) {
        // Without the extension neither GL nor the cache is touched, so blendEquationAdditive
        // stays false.
        if (gl.isSupported(GLApiExt.blendEq)) {
            if (blendEquationAdditive != additive) {
                gl.glBlendEquation(additive ? gl.GL_MAX : gl.GL_FUNC_ADD);
                blendEquationAdditive = additive;
            }
        }
    }

    /**
     * Looks up the VAO in object slot 0 of the context and creates it on first use. When alloc
     * returns null, an empty VAO stands in, so a non-null value always comes back. It is marked
     * non-cachable before it is stored.
     */
    public static HwVao getVao(IGL gl) {
        GLc c = gl.getGLc();
        HwVao v = (HwVao) c.getObjectByType(0);

        if (v == null) {
            v = HwVao.alloc(gl);
            if (v == null) {
                v = HwVao.empty(gl);
            }
            v.nonCachabled();
            c.setObjectByType(0, v);
        }

        return v;
    }

    /**
     * True when gl and the VAO exist and either the VAO reports valid or vertex arrays are
     * supported.
     */
    public final boolean isValid() {
        return !(gl == null || vao == null || !(vao.isValid() || vaSupported));
    }

    /**
     * Calls reset while gl is still set, so it must only follow a successful init; nulling glApi
     * afterwards lets init run again.
     */
    public final void release() {
        reset();
        vao = null;
        gl = null;
        glApi = null;
    }

    protected final void setColor2(float r, float g, float b, float a) {
        if (colorOverride) {
            gl.getGLc().setColor(r, g, b, a);
        }
    }

    protected final void setColorInt(int color) {
        gl.getGLc().setColor(color);
    }

    /**
     * With flush set, opacity replaces the color's own alpha; for example color (1, 0, 0, 0.2)
     * with opacity 0.6 is sent as (1, 0, 0, 0.6).
     */
    protected final void setColorWithAlpha(Color4 color, boolean flush) {
        float a2 = flush ? opacity : color.a;
        setColor2(color.r, color.g, color.b, a2);
    }

    public final void setDepthTest(boolean enabled) {
        if (this.depthTest != enabled) {
            this.depthTest = enabled;
            if (enabled) {
                gl.glEnable(gl.GL_DEPTH_TEST);
            } else {
                gl.glDisable(gl.GL_DEPTH_TEST);
            }
        }
    }

    public final void setDepthWrite(boolean enabled) {
        if (depthWrite != enabled) {
            depthWrite = enabled;
            gl.glDepthMask(enabled);
        }
    }

    /**
     * BOTH throws IllegalStateException and NONE disables culling. The face is updated only while
     * culling is enabled, so cullBack can keep a stale value while disabled; it is checked again
     * on the next enable. For example, FRONT after BACK calls glCullFace(GL_FRONT) once.
     */
    public final void setCullMode(RenderState.Cull cull) {
        if (cull == RenderState.Cull.BOTH) {
            throw new IllegalStateException();
        }

        boolean enabled = cull != RenderState.Cull.NONE;
        if (this.cullEnabled != enabled) {
            this.cullEnabled = enabled;
            if (enabled) {
                gl.glEnable(gl.GL_CULL_FACE);
            } else {
                gl.glDisable(gl.GL_CULL_FACE);
            }
        }
        if (enabled) {
            boolean b = cull == RenderState.Cull.BACK;
            if (cullBack != b) {
                cullBack = b;
                gl.glCullFace(b ? gl.GL_BACK : gl.GL_FRONT);
            }
        }
    }

    public final void setAlphaMode(TextureID.AlphaMode alphaMode) {
        // Both additive modes use GL_ONE, GL_ONE blending and differ only in the equation:
        // AdditiveMax selects GL_MAX, Additive selects GL_FUNC_ADD. Every other mode falls back to
        // AlphaBlend.
        final boolean additive = alphaMode == TextureID.AlphaMode.Additive || alphaMode == TextureID.AlphaMode.AdditiveMax;
        if (additive) {
            if (this.alphaMode != alphaMode) {
                this.alphaMode = alphaMode;
                gl.glBlendFunc(gl.GL_ONE, gl.GL_ONE);
                setBlendEquation(alphaMode == TextureID.AlphaMode.AdditiveMax);
            }
        } else {
            if (this.alphaMode != TextureID.AlphaMode.AlphaBlend) {
                this.alphaMode = TextureID.AlphaMode.AlphaBlend;
                gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);
                setBlendEquation(false);
            }
        }
    }

    /**
     * Skips the call when the unit already holds this target and id. Without multitexturing, units
     * other than 0 are ignored. On the fixed pipeline the target is also enabled with glEnable.
     */
    protected final void bindTexture(TextureID txt, int unit) {
        if (multiTexturing) {
            int target = txt.target;
            int targetId = txt.id;
            if (targetCache[unit] != target || idCache[unit] != targetId) {
                activateTexUnit(unit);
                if (fixedPipeline) {
                    gl.glEnable(target);
                }
                bindTextureUnit(unit, target, targetId);
            }
        } else if (unit == 0) {
            int target = txt.target;
            int targetId = txt.id;
            if (targetCache[0] != target || idCache[0] != targetId) {
                if (fixedPipeline) {
                    gl.glEnable(target);
                }
                bindTextureUnit(0, target, targetId);
            }
        }
    }

    public final void setAlphaTest(boolean enabled) {
        if (alphaTest != enabled) {
            // Alpha to coverage takes priority over the fixed-function alpha test. When neither is
            // available, the flag stays false and no GL call is made.
            if (alphaToCoverage) {
                if (alphaTest && !enabled) {
                    alphaTest = false;
                    gl.glDisable(gl.GL_SAMPLE_ALPHA_TO_COVERAGE);
                } else if (!alphaTest && enabled) {
                    alphaTest = true;
                    gl.glEnable(gl.GL_SAMPLE_ALPHA_TO_COVERAGE);
                }
            } else if (fixedPipeline) {
                if (alphaTest && !enabled) {
                    alphaTest = false;
                    gl.glDisable(gl.GL_ALPHA_TEST);
                } else if (!alphaTest && enabled) {
                    alphaTest = true;
                    gl.glEnable(gl.GL_ALPHA_TEST);
                }
            }
        }
    }

    /**
     * The default material and color are applied only on the first call after surfaceBound was
     * cleared; repeated calls only swap the surface reference.
     */
    protected final void setSurface(boolean colored, Surface surface) {
        if (!surfaceBound) {
            setDefaultMaterial(colored, true);
            resetColorWithOpacity();
            disableLighting();
            disableLightModel();
        }

        this.surface = surface;
        surfaceBound = true;
    }

    protected final void setSurfaceMaterial(boolean colored, SurfaceStandard surface) {
        // Uploads when the surface changes, or when a colored draw's opacity differs from the last
        // uploaded alpha. Alpha is opacity when colored, otherwise 1 minus transparency, so
        // transparency 0.3 gives 0.7.
        if (this.surface != surface || (colored && opacity != materialAlpha)) {
            materialAlpha = colored ? opacity : 1f - surface.getTransparency();
            GLc c = gl.getGLc();

            c.setMaterialAlpha(materialAlpha);
            c.setMaterialDiffuse(surface.diffuse.r, surface.diffuse.g, surface.diffuse.b);
            c.setMaterialAmbient(surface.ambient.r, surface.ambient.g, surface.ambient.b);
            c.setMaterialSpecular(surface.specular.r, surface.specular.g, surface.specular.b);
            c.setMaterialShininess(surface.getShininess());
            c.setMaterialEmission(surface.emission.r, surface.emission.g, surface.emission.b);
        }

        this.surface = surface;
        // Clearing the bound flag makes the next setSurface reapply the default material over
        // these values.
        this.surfaceBound = false;
    }

    /**
     * The fixed variant is all white with no emission, and the other uses grey diffuse and ambient
     * with no specular. Both set alpha from opacity when colored and otherwise 1.
     */
    protected final void setDefaultMaterial(boolean colored, boolean fixed) {
        materialAlpha = colored ? opacity : 1f;
        GLc c = gl.getGLc();

        c.setMaterialAlpha(materialAlpha);
        if (fixed) {
            c.setMaterialDiffuse(1f, 1f, 1f);
            c.setMaterialAmbient(1f, 1f, 1f);
            c.setMaterialSpecular(1f, 1f, 1f);
            c.setMaterialEmission(0f, 0f, 0f);
            c.setMaterialShininess(128f);
        } else {
            c.setMaterialDiffuse(0.8f, 0.8f, 0.8f);
            c.setMaterialAmbient(0.2f, 0.2f, 0.2f);
            c.setMaterialSpecular(0f, 0f, 0f);
            c.setMaterialEmission(0f, 0f, 0f);
            c.setMaterialShininess(128f);
        }

        surface = null;
        surfaceBound = false;
    }

    protected final void setNormalize(boolean enabled) {
        if (fixedPipeline && normalizeState != enabled) {
            if (enabled) {
                gl.glEnable(gl.GL_NORMALIZE);
            } else {
                gl.glDisable(gl.GL_NORMALIZE);
            }
        }
        // The cache is updated even without a fixed pipeline, where no GL call is made.
        this.normalizeState = enabled;
    }

    protected final void enableLighting() {
        if (fixedPipeline && !lightingEnabled) {
            gl.glEnable(gl.GL_LIGHTING);
        }
        lightingEnabled = true;
    }

    protected final void disableLighting() {
        if (fixedPipeline && lightingEnabled) {
            gl.glDisable(gl.GL_LIGHTING);
        }
        lightingEnabled = false;
    }

    protected final void enableLightModel() {
        if (fixedPipeline && !lightModelEnabled) {
            gl.glcLightModel(gl.GL_LIGHT_MODEL_TWO_SIDE, 1f);
        }
        lightModelEnabled = true;
    }

    protected final void disableLightModel() {
        if (fixedPipeline && lightModelEnabled) {
            gl.glcLightModel(gl.GL_LIGHT_MODEL_TWO_SIDE, 0f);
        }
        lightModelEnabled = false;
    }

    protected final void setPolygonMode(int mode) {
        if (this.polygonMode != mode) {
            this.polygonMode = mode;
            gl.glPolygonMode(gl.GL_FRONT_AND_BACK, mode);
        }
    }

    public final void enableBlend() {
        if (!blendEnabled) {
            blendEnabled = true;
            gl.glEnable(gl.GL_BLEND);
        }
    }

    public final void disableBlend() {
        if (blendEnabled) {
            blendEnabled = false;
            gl.glDisable(gl.GL_BLEND);
        }
    }

    /**
     * Goes through the cached setters, so only state that differs from the init baseline costs a
     * GL call.
     */
    public final void reset() {
        setPolygonMode(gl.GL_FILL);

        disableBlend();
        setAlphaMode(TextureID.AlphaMode.AlphaBlend);
        setAlphaTest(false);

        disableLighting();
        setCullMode(RenderState.Cull.NONE);
        setDepthTest(true);
        setDepthWrite(true);

        unbindAllTextures();
        // unbindAllTextures activates a unit only for units that changed, so this makes sure unit
        // 0 ends up active in every case.
        activateTexUnit(0);

        resetColor();
        setDefaultMaterial(false, false);
        setNormalize(false);
    }

    protected final void resetColor() {
        setColor2(1f, 1f, 1f, 1f);
    }

    protected final void resetColorWithOpacity() {
        setColor2(1f, 1f, 1f, opacity);
    }

    /**
     * Returns the unit to the GL_TEXTURE_2D and id 0 pair that init assumes, and skips it when the
     * cache already matches.
     */
    protected final void unbindTexture(int unit) {
        if (multiTexturing) {
            if (targetCache[unit] != gl.GL_TEXTURE_2D || idCache[unit] != 0) {
                activateTexUnit(unit);
                if (fixedPipeline) {
                    gl.glDisable(gl.GL_TEXTURE_2D);
                }
                bindTextureUnit(unit, gl.GL_TEXTURE_2D, 0);
            }
        } else if (unit == 0 && (targetCache[0] != gl.GL_TEXTURE_2D || idCache[0] != 0)) {
            if (fixedPipeline) {
                gl.glDisable(gl.GL_TEXTURE_2D);
            }
            bindTextureUnit(0, gl.GL_TEXTURE_2D, 0);
        }
    }

    protected final void unbindAllTextures() {
        if (multiTexturing) {
            // Runs from the highest unit down, so when several units change the last one activated
            // is unit 0.
            for (int i = Map.MapType.size() - 1; i >= 0; i--) {
                unbindTexture(i);
            }
        } else {
            unbindTexture(0);
        }
    }

    /**
     * Only texture unit 0 is unbound here.
     */
    protected final void disableLightingAndTexture() {
        disableLighting();
        unbindTexture(0);
    }
}

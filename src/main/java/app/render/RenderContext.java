/*
 * Holds per-view rendering resources: a persistent batch with one quad, sampler state, the current
 * framebuffer and a lazily started renderer. glApi must be set before setFramebuffer, reset or
 * getRenderer2 is used, because each of them reaches GL through it.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.pipeline.IPipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.Shapes;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.scene.SceneView;

public final class RenderContext implements IDestroyable {
    public IGLApi glApi;

    public Pipeline pipeline;
    public SceneView sceneView;
    public IPipelineRenderable renderable;
    public boolean active;

    public final Batch batch;
    public final SamplerState samplers;

    private Framebuffer framebuffer;
    private Renderer renderer;

    public RenderContext() {
        samplers = new SamplerState();
        batch = Batch.newPersistent();
        // The quad is built once here and kept in the persistent batch until destroy.
        Shapes.createQuadZ(batch, 2f, 2f, 1f, 1f, new Vec3(-1f, -1f, 0f), true, null);
    }

    /**
     * Ends any framebuffer first, then unbinds the samplers, stops the renderer and drops the
     * scene view.
     */
    public final void reset() {
        setFramebuffer(null);
        samplers.unbindSamplers();
        stopRenderer();
        sceneView = null;
    }

    /**
     * Ends the current framebuffer before starting the new one, so at most one is active. A null
     * argument only ends the current one and leaves the viewport unchanged.
     */
    public final void setFramebuffer(Framebuffer fbo) {
        IGL gl = glApi.getGL();
        if (framebuffer != null) {
            framebuffer.end(gl);
            framebuffer = null;
        }

        if (fbo != null) {
            fbo.start(gl);
            gl.glViewport(0, 0, fbo.getWidth(), fbo.getHeight());
            framebuffer = fbo;
        }
    }

    /**
     * Takes the global renderer on first use and starts it once; stopRenderer ends it and clears
     * the field, so the next call starts it again.
     */
    public final Renderer getRenderer2() {
        if (renderer == null) {
            renderer = IxleDex.get().getRenderer();
            renderer.start(glApi);
        }
        return renderer;
    }

    public final void stopRenderer() {
        if (renderer != null) {
            renderer.end();
            renderer = null;
        }
    }

    @Override
    public final void destroy(IGL gl) {
        batch.free();
        batch.destroy(gl);
    }
}

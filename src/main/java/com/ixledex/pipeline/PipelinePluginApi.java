package com.ixledex.pipeline;

import app.render.RenderContext;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.scene.SceneView;

/** Exposes specific api of {@link Pipeline} to {@link ICommandPlugin command plugins} when they register to a specific
 * pipeline. */
public final class PipelinePluginApi {
	private final Pipeline pipeline;

	public PipelinePluginApi (final Pipeline pipeline) {
		this.pipeline = pipeline;
	}

	/** Flags the current render state of the {@link Pipeline} as aborted. */
	public final void abort () {
		// Only clears the flag; the stage and command loops keep running, each command returns at
		// once, and the next Pipeline.render sets it back to true.
		this.pipeline.getState().active = false;
	}

	/** Binds a renderer through the current render state. Should be unbound by calling {@link #unbindRenderer()}. */
	public final Renderer bindRenderer () {
		// Must be paired with unbindRenderer on the same pipeline state.
		return this.pipeline.getState().getRenderer2();
	}

	/** Executes this command immediately within the current render context.
	 * @throws IllegalStateException if no openGL context is set in the current render context */
	public final void execute (final Command cmd) {
		final RenderContext state = this.pipeline.getState();
		// glApi is set by Pipeline.render, so commands can run here only once a render pass has
		// set it.
		if(!(state.glApi != null)) throw new IllegalStateException();
		cmd.execute(state);
	}

	/** Returns the {@link Framebuffer} with the given id defined in the current associated Pipeline, or null if such Framebuffer is not currently defined. */
	public final Framebuffer getFramebuffer (final String id) {
		return this.pipeline.getFramebuffer(id);
	}

	/** Returns a reference the {@link IGL} interface of the current render context. */
	public final IGL getGL () {
		// Unlike execute, there is no check here; with no GL api in the state this throws
		// NullPointerException.
		return this.getGLApi().getGL();
	}

	/** Returns a reference to the {@link IGLApi} interface of the current render context. */
	public final IGLApi getGLApi () {
		return this.pipeline.getState().glApi;
	}

	/** Returns a reference to the {@link SceneView} associated with the current render context. */
	public final SceneView getSceneView () {
		return this.pipeline.getState().sceneView;
	}

	/** Unbinds a previously bound renderer. */
	public final void unbindRenderer () {
		this.pipeline.getState().stopRenderer();
	}
}

/*
 * Draws a full-screen quad with a caller-supplied fragment shader into the currently bound render
 * target, with depth test and depth write off. The vertex stage comes from a bundled screen-quad
 * shader, and when GLSL 1.30 is available the fragment source gets the same compatibility header.
 * init must run with a GL context bound before render, and subclasses can hook sampler binding
 * around each draw.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.Shapes;
import com.ixledex.shader.Shader;

import java.io.IOException;

public class Compositor implements IDestroyable {
	private final Batch quadBatch;
	public final Shader shader; 
	public final SamplerState samplerState;


	public Compositor(final Stream stream) throws IOException {
		this(Stream.streamToString(stream));
	}
	
	public Compositor(final Shader shader) {
		if (shader == null)
			throw new IllegalArgumentException();
		
		this.shader = shader;
		quadBatch = Batch.newPersistent();
		// A 2x2 quad starting at (-1,-1) spans -1..1 on both x and y.
		Shapes.createQuadZ(quadBatch, 2, 2, 0, 0, new Vec3(-1.0f, -1.0f, 0), false, null);
		samplerState = new SamplerState();
	}
	
	/**
	 * If the vertex source cannot be read, createShader returns null and the delegated constructor
	 * throws IllegalArgumentException.
	 */
	public Compositor(final String fragmentShader) { this(createShader(fragmentShader)); }

	private static Shader createShader(final String fragmentShader) {
		final int glslVersion = IxleDex.get().getGlslVersion();

		String vshContent, fshContent;

		try {
			final boolean glsl130 = glslVersion >= 130;

			vshContent = (glsl130 ? "#version 130\n" + "#define attribute in\n" + "#define varying out\n" + "#line 0\n" : "");
			vshContent += "#line 0\n" + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/screenQuad.vsh"));

			fshContent = (glsl130 ? "#version 130\n" + "#define varying in\n" + "#define texture2D texture\n" + "#define gl_FragColor fragColor\n" + "out vec4 fragColor;\n" + "#line 0\n" : "");
		} catch (final IOException e) {
			Log.printStack(e);
			return null;
		}

		fshContent += "#line 0\n" + fragmentShader;

		return new Shader(null, vshContent, fshContent);
	}

	protected void bindSamplers(final SamplerState samplerState) {
		// do nothing
	}
	
	@Override
	public void destroy(final IGL gl) {
		shader.unload(gl);
		quadBatch.free();
		quadBatch.destroy(gl);
	}

	/** Must be called while GL context is bound */
	public void init(final IGL gl) {
		// Loads only once; if loading fails, isInitialized stays false and render throws.
		if (shader.isLoaded())
			return;

		shader.load(gl);
		if (shader.isLoaded()) {
			// The source strings are released once the program exists.
			shader.setVertexCode(null);
			shader.setFragmentCode(null);
		}
	}

	public boolean isInitialized() {
		return shader.isLoaded();
	}

	/** Render to currently bound render target */
	public final void render(final Renderer renderer) {
		if (!isInitialized())
			throw new IllegalStateException();

		// The subclass hook runs first so its samplers are in samplerState before the renderer
		// binds them, and unbinding happens in the reverse order.
		bindSamplers(samplerState);
		renderer.getSamplerState().bindSamplers(samplerState);

		renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST_NOWRITE);
		renderer.render(quadBatch, null, shader, 1);
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);

		renderer.getSamplerState().unbindSamplers(samplerState);
		unbindSamplers(samplerState);
	}

	protected void unbindSamplers(final SamplerState samplerState) {
		// do nothing
	}

}

package com.ixledex.renderer.deferred.helper;

import com.ixledex.camera.View;
import com.ixledex.light.Lights;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.deferred.AccumPass;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.GBuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.texture.TextureID;

/**
 * A DeferredShading groups together everything you need for deferred shading.
 * 
 * In its current form it comprises a G-Buffer, a light buffer and an accumulation pass renderer (AccumPass).
 */
public final class DeferredShading implements IDestroyable
{
	private final Framebuffer	gBuffer;		// deferred shading
	private final RenderTarget	lightFactors;	// light factors
	private final Framebuffer	lightBuffer;
	
	private final AccumPass	accumPass;			// accumulation
	private final SamplerState	samplerState;	// samplers for deferred shading attachments
	
	
	
	public DeferredShading(IGL gl)
	{
		gBuffer = new GBuffer().create(gl);
		lightFactors = new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RGBA, GLEnums.DataType.UByte);
		
		lightBuffer = new Framebuffer();
		lightBuffer.attach(gl, lightFactors, GLEnums.Attachment.Color0);
		
		accumPass = new AccumPass(gl);
		samplerState = new SamplerState();
	}
	
	
	/**
	 * Creates a light factor amount for the scene.
	 * 
	 * <b>Samplers:</b> <i>normalPosTex</i>
	 * 
	 * @param renderer a Renderer object for light computation
	 * @param view the view to use (projection and modelview)
	 * @param lights an instance of Lights to use
	 */
	public final void deferredLights(Renderer renderer, View view, Lights lights)
	{
		IGL gl = renderer.getCurrentContext().getGL();
		// The light pass needs a valid light buffer, so a successful init() must come first.
		// Otherwise this throws before any matrix is pushed.
		if (!lightBuffer.isValid(gl))
		{
			throw new IllegalStateException();
		}
		
		// variables for shortcut calls
		GLc c = gl.getGLc();
		MatrixStack P = c.getProjection();
		MatrixStack MV = c.getModelview();
		
		// start a new ortho view for the fullscreen quad
		P.push().setIdentity();
		MV.push().setIdentity();
		
		// bind sampler
		TextureID normalPos = GBuffer.getNormalPos(gBuffer).getTexture();
		samplerState.bindSampler("normalPosTex", normalPos);
		renderer.getSamplerState().bindSamplers(samplerState);
		
		// do the light computations
		lightBuffer.start(gl);
			// The viewport follows the light factor target, not the G-Buffer. init() gives both
			// the same width and height.
			gl.glViewport(0, 0, lightFactors.getWidth(), lightFactors.getHeight());
			// Only colour is cleared because the light buffer has just a Color0 attachment.
			gl.glClear(16384); // color buffer bit
			
			accumPass.render(view, renderer, lights);
		lightBuffer.end(gl);
		
		// unbind textures
		renderer.getSamplerState().unbindSamplers(samplerState);
		// Unbinding goes in the reverse order of binding: first from the renderer's state, then
		// the local sampler entries are cleared.
		samplerState.unbindSamplers();
		
		// pop ortho view
		P.pop();
		MV.pop();
	}
	
	@Override
	public final void destroy(IGL gl)
	{
		// destroy accumulation pass
		accumPass.destroy(gl);
		
		// destroy buffers
		gBuffer.destroy(gl);
		lightBuffer.destroy(gl);
	}
	
	/**
	 * Closes the G-Buffer pass that start() left bound.
	 */
	public final void end(IGL gl)
	{
		gBuffer.end(gl);
	}
	
	public final Framebuffer getGBuffer()
	{
		return gBuffer;
	}
	public final RenderTarget getLightFactors()
	{
		return lightFactors;
	}
	
	/**
	 * The &= does not short-circuit, so the light buffer is still initialised when the G-Buffer
	 * fails. The accumulation pass is not touched here, although isInitialized() also checks it.
	 */
	public final boolean init(IGL gl, int width, int height)
	{
		boolean initialized = true;
		
		initialized &= gBuffer.init(gl, width, height);
		initialized &= lightBuffer.init(gl, width, height);
		
		return initialized;
	}
	
	public final boolean isInitialized(IGL gl)
	{
		boolean initialized = true;
		
		initialized &= gBuffer.isValid(gl);
		initialized &= lightBuffer.isValid(gl);
		initialized &= accumPass.isInitialized();
		
		return initialized;
	}
	
	/**
	 * Binds the G-Buffer and leaves it bound until end(). The viewport and clear use the
	 * G-Buffer's own size.
	 */
	public final void start(IGL gl)
	{
		int w = gBuffer.getWidth();
		int h = gBuffer.getHeight();
		
		gBuffer.start(gl);
			gl.glViewport(0, 0, w, h);
			gl.glClear(16640); // color and depth buffer bits
	}
}

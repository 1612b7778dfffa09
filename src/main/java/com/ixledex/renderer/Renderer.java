package com.ixledex.renderer;

import app.render.GLStateCache;
import app.render.ModelRenderer;
import app.render.RenderPassDispatcher;
import app.render.ShaderBinder;
import app.render.SkeletonDebugDrawer;
import app.render.SurfaceBinder;

import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceTypes;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.model.Model;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.shader.Shader;
import com.ixledex.util.Array;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The engine's renderer: between start and end it draws models (through its model renderers and
 * the render pass dispatcher) and batches on one GL context, keeping the GL state cache, the
 * surface and shader binders, the samplers lent by passes and the statistics of what was drawn.
 * Its public fields are the state that its helpers share while a model is drawn.
 */
public final class Renderer
{
	public enum Pass
	{
		All,
		Opaque,
		Transparent
	}
	
	/** Pulls wireframe overlays towards the eye, in front of their filled surfaces. */
	public static float POLYGON_OFFSET_SCALE = -1f;
	public static float POLYGON_OFFSET_UNITS = -1f;
	
	/** Objects whose GL resources are freed at the next start, on the rendering thread. */
	private static final Array<IDestroyable> recycled = new Array<IDestroyable>();
	
	/**
	 * A view of the whole buffer in native byte order, with its own position and limit.
	 */
	public static ByteBuffer nativeOrder(final ByteBuffer buffer)
	{
		return buffer.duplicate().order(ByteOrder.nativeOrder());
	}
	
	/**
	 * A view of the buffer's current range in native byte order, with its own position and limit.
	 */
	public static ByteBuffer viewOf(final ByteBuffer buffer)
	{
		return buffer.slice().order(ByteOrder.nativeOrder());
	}
	
	/**
	 * Forgets the GL resources of data whose context is gone.
	 */
	public static void onContextLost(final HwData data)
	{
		if (data != null)
			data.onContextLost();
	}
	
	/**
	 * Queues the object to be destroyed at the next start, on the thread that renders.
	 */
	public static void recycle(final IDestroyable destroyable)
	{
		synchronized (recycled)
		{
			recycled.add(destroyable);
		}
	}
	
	public final GLStateCache stateCache = new GLStateCache();
	public RenderOptions renderOptions = new RenderOptions();
	public final BatchProfile stats = new BatchProfile();
	public final ShaderBinder shaderBinder = new ShaderBinder(this);
	public final SurfaceBinder surfacePass = new SurfaceBinder(this);
	public final SkeletonDebugDrawer boundingDrawer = new SkeletonDebugDrawer(this);
	private final ModelRenderer modelRenderer = new ModelRenderer(this, false, false);
	private final RenderPassDispatcher passDispatcher = new RenderPassDispatcher(this, this.modelRenderer,
		new ModelRenderer(this, true, false), new ModelRenderer(this, false, true));
	private final SamplerState samplers = new SamplerState();
	private final Batch batch = Batch.newVolatile();
	private final Mat4x4 tmpMatrix = new Mat4x4();
	private IGLApi glApi;
	private IGL renderingContext;
	/** The surface name asked from materials; setMaterial overrides the options' until restoreState. */
	private String surfaceName = SurfaceTypes.SURFACE_DEFAULT;
	
	/** The view matrix when the model began; the shaders' model matrix is taken relative to it. */
	public final Mat4x4 modelTransform = new Mat4x4();
	public RenderState renderState;
	public Pass pass = Pass.All;
	public Model currentModel;
	/** The surface that applyMaterial chose, and usesSurface if it is a plain {@link Surface}. */
	public ISurface surface;
	public boolean usesSurface;
	/** The shader chosen for the surface, and the one bound for the draw. */
	public Shader shader;
	public Shader activeShader;
	public String fallbackName = SurfaceTypes.SURFACE_DEFAULT;
	public boolean useVao;
	public boolean scaled;
	public boolean shaderEnabled;
	public boolean requireShader;
	public boolean pickingPass;
	public boolean normalsEnabled;
	public boolean texCoordsFlag;
	public boolean texCoordsEnabled;
	public boolean texCoords2Flag;
	public boolean texCoords2Enabled;
	public int modelDepth;
	public int tangentOrientation;
	public int frameCounter;
	/** Meshes held back from the opaque pass, for the transparent one. */
	public int transparentCount;
	public float diffuseUTile = 1f;
	public float diffuseVTile = 1f;
	public float diffuseUOffset;
	public float diffuseVOffset;
	
	/**
	 * Binds the renderer to the context and frees what was recycled since the last start.
	 */
	public final void start(final IGLApi glApi)
	{
		this.glApi = glApi;
		this.stateCache.init(glApi);
		final IGL gl = glApi.getGL();
		this.useVao = gl.isSupported(GLApiExt.va);
		synchronized (recycled)
		{
			for (int i = 0; i < recycled.size(); i++)
				recycled.get(i).destroy(gl);
			recycled.clear();
		}
	}
	
	public final void end()
	{
		this.stateCache.release();
		this.glApi = null;
	}
	
	public final IGLApi getCurrentContext()
	{
		return this.glApi;
	}
	
	public final boolean isRenderingContext(final IGL gl)
	{
		return this.renderingContext == gl;
	}
	
	public final void setRenderingContext(final IGL gl)
	{
		this.renderingContext = gl;
	}
	
	/**
	 * @return the renderer's own volatile batch, for geometry drawn once.
	 */
	public final Batch getBatch()
	{
		return this.batch;
	}
	
	/**
	 * @return the samplers that are sent to the shaders of the draws.
	 */
	public final SamplerState getSamplerState()
	{
		return this.samplers;
	}
	
	/**
	 * Applies the depth, blending and cull settings; its color tints what is drawn until the next
	 * call. The default state tints nothing.
	 */
	public final void setRenderState(final RenderState renderState)
	{
		this.stateCache.setDepthTest(renderState.depthTest);
		this.stateCache.setDepthWrite(renderState.depthWrite);
		this.stateCache.setAlphaMode(renderState.blending);
		this.stateCache.setCullMode(renderState.cull);
		this.renderState = renderState == RenderState.RENDERSTATE_DEFAULT ? null : renderState;
	}
	
	/**
	 * The opaque pass counts the transparent meshes it holds back anew. The transparent pass
	 * blends without depth writes; the others draw unblended with depth writes.
	 */
	public final void setPass(final Pass pass)
	{
		this.pass = pass;
		if (pass == Pass.Opaque)
			this.transparentCount = 0;
		if (pass == Pass.Transparent)
			this.surfacePass.enableBlend();
		else
			this.surfacePass.disableBlend();
	}
	
	/**
	 * Draws everything with this opacity; below 0, with each surface's own transparency.
	 */
	public final void setAlphaReference(final float alpha)
	{
		this.stateCache.opacity = alpha < 0f ? 1f : alpha;
	}
	
	/**
	 * Undoes setAlphaReference and setMaterial.
	 */
	public final void restoreState()
	{
		this.stateCache.opacity = 1f;
		this.surfaceName = this.renderOptions.getSurface();
	}
	
	/**
	 * Draws the next models with this surface of their materials ("noMaterial" for none).
	 */
	public final void setMaterial(final String surfaceName)
	{
		this.surfaceName = surfaceName;
	}
	
	/**
	 * The surface to use when a material lacks the one asked for.
	 */
	public final void setFallbackName(final String fallbackName)
	{
		this.fallbackName = fallbackName;
	}
	
	/**
	 * Chooses the material's surface for the current surface name, or else its fallback surface.
	 * 
	 * @return <code>false</code> if the material has neither, so that nothing is drawn with it.
	 */
	public final boolean applyMaterial(final IMaterial material)
	{
		ISurface surface = null;
		if (material != null)
		{
			surface = material.getSurface(this.surfaceName);
			if (surface == null)
				surface = material.getSurface(this.fallbackName);
		}
		this.surface = surface;
		this.usesSurface = surface instanceof Surface;
		return material == null || surface != null;
	}
	
	/**
	 * Draws the model with the options' render mode, lights and surface.
	 */
	public final void render(final Model model, final RenderOptions options)
	{
		this.renderOptions = options;
		this.surfaceName = options.getSurface();
		this.fallbackName = SurfaceTypes.SURFACE_DEFAULT;
		this.pickingPass = false;
		this.modelDepth = 0;
		this.scaled = false;
		this.stateCache.colorOverride = !options.isPicking();
		this.stateCache.opacity = 1f;
		this.modelTransform.set(this.stateCache.gl.getGLc().getModelview().peek());
		this.modelRenderer.pickMode = options.isPicking();
		this.modelRenderer.picker = options.getPickingPicker();
		this.modelRenderer.pickFirst = options.isPickingRootModelOnly();
		this.passDispatcher.render(model, Pass.All);
	}
	
	/**
	 * Draws the batch under the transform: with the material's surface when one is given,
	 * otherwise unlit, textured if texCoords and cut out if cutout.
	 */
	public final void render(final Batch batch, final Transform transform, final boolean texCoords, final boolean cutout, final IMaterial material, final int instances)
	{
		final IGL gl = this.stateCache.gl;
		final MatrixStack modelview = gl.getGLc().getModelview();
		if (transform != null)
		{
			modelview.push();
			modelview.multiply3x4(transform.getMatrix(this.tmpMatrix));
		}
		final Lights lights = this.renderOptions.getLights();
		if (material != null)
			this.modelRenderer.renderBatchWithMaterial(batch, material, instances);
		else if (gl.isSupported(GLApiExt.shader))
			draw(gl, batch, batch.resolveShader(gl, texCoords, cutout, false, lights), instances);
		else
			batch.drawWithShader(gl, null, instances, false, lights);
		if (transform != null)
			modelview.pop();
	}
	
	/**
	 * Draws the batch with the shader, its built-in uniforms and the renderer's samplers.
	 */
	public final void render(final Batch batch, final Transform transform, final Shader shader, final int instances)
	{
		final IGL gl = this.stateCache.gl;
		final MatrixStack modelview = gl.getGLc().getModelview();
		if (transform != null)
		{
			modelview.push();
			modelview.multiply3x4(transform.getMatrix(this.tmpMatrix));
		}
		draw(gl, batch, shader, instances);
		if (transform != null)
			modelview.pop();
	}
	
	private void draw(final IGL gl, final Batch batch, final Shader shader, final int instances)
	{
		if (shader == null)
			return;
		shader.bind(gl);
		ShaderBinder.setShaderUniforms(gl, this, null, shader, this.renderOptions.getLights(), this.renderOptions.getLightModel());
		shader.sendUniforms(gl);
		batch.drawWithShader(gl, shader, instances, false, this.renderOptions.getLights());
		shader.unbind(gl);
		this.stats.newBatch(batch.getNumIndices(), batch.getNumVertices());
	}
}

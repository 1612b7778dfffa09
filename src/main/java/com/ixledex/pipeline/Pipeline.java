package com.ixledex.pipeline;

import app.render.RenderContext;
import com.ixledex.camera.Viewport;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.util.Array;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.HashMap;

/** Pipeline that dictates how a {@link IPipelineRenderable renderable} should be drawn. <br>
 * A Pipeline consists of a set of {@link PostProcessShader post process shaders}, a set of {@link Framebuffer framebuffers}
 * and a sequence of {@link Stage stages}, whose {@link Command commands} build the rendering logic to be executed during
 * {@link Pipeline#render(IGLApi, SceneView) pipeline rendering}. */
public final class Pipeline implements ISceneViewRenderable {
	private static int[] attachmentIndex;

	private AssetManager assetManager;
	private IPipelineRenderable renderable;
	private final String id;
	private final HashMap framebuffers;
	private final HashMap postProcessShaders;
	private final HashMap commandPlugins;
	private final Array stages;
	private final RenderContext state;
	private final PipelinePluginApi pluginApi;

	/** Instantiates a new pipeline with the given id */
	public Pipeline (final String id) {
		this.id = id;
		this.framebuffers = new HashMap();
		this.postProcessShaders = new HashMap();
		this.commandPlugins = new HashMap();
		this.stages = new Array();
		this.state = new RenderContext();
		this.pluginApi = new PipelinePluginApi(this);
	}

	/** Lazily builds the lookup table used to tell depth and stencil attachments apart from color attachments. */
	private static int[] buildAttachmentIndex () {
		final int[] buffer = Pipeline.attachmentIndex;
		if (buffer != null) {
			return buffer;
		}
		// The table is indexed by Attachment ordinal and sized to the enum; slots not set below
		// stay 0.
		int[] _attachmentIndex = new int[Attachment.values().length];
		// Each assignment is guarded so that an Attachment constant missing at run time leaves its
		// slot at 0 rather than stopping the build.
		try {
			_attachmentIndex[Attachment.Color0.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {
		}
		try {
			_attachmentIndex[Attachment.Color1.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {
		}
		try {
			_attachmentIndex[Attachment.Color2.ordinal()] = 5;
		} catch (final NoSuchFieldError e) {
		}
		try {
			_attachmentIndex[Attachment.Color3.ordinal()] = 6;
		} catch (final NoSuchFieldError e) {
		}
		try {
			_attachmentIndex[Attachment.Color4.ordinal()] = 7;
		} catch (final NoSuchFieldError e) {
		}
		try {
			_attachmentIndex[Attachment.Color5.ordinal()] = 8;
		} catch (final NoSuchFieldError e) {
		}
		try {
			_attachmentIndex[Attachment.Color6.ordinal()] = 9;
		} catch (final NoSuchFieldError e) {
		}
		try {
			_attachmentIndex[Attachment.Color7.ordinal()] = 10;
		} catch (final NoSuchFieldError e) {
		}
		try {
			_attachmentIndex[Attachment.Depth.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {
		}
		try {
			_attachmentIndex[Attachment.Stencil.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {
		}
		// Cached in a static field after the first call; every build produces the same contents,
		// so building twice only costs time.
		Pipeline.attachmentIndex = _attachmentIndex;
		return _attachmentIndex;
	}

	/** Adds a new command plugin to this pipeline, with an id that uniquely identifies the plugin.
	 * @param id the id that uniquely identifies the plugin */
	public final void addCommandPlugin (final String id, final ICommandPlugin plugin) {
		// Stored before register is called. A second plugin with the same id replaces the first in
		// the map, and the first is not notified.
		this.commandPlugins.put(id, plugin);
		plugin.register(this.pluginApi);
	}

	/** Adds an already existing framebuffer to this pipeline with the given id.
	 * @param id the id associated with the framebuffer */
	public final void addFramebuffer (final String id, final Framebuffer framebuffer) {
		this.framebuffers.put(id, framebuffer);
	}

	/** Adds a post process shader to this pipeline with the given id.
	 * @param id the id associated with the post process shader */
	public final void addPostProcessShader (final String id, final String source) {
		// The shader is registered with the asset manager under "pipeline/" + id. Reusing an id
		// replaces the map entry without destroying the previous shader.
		final PostProcessShader postShader = new PostProcessShader(id, "pipeline/" + id, source);
		this.postProcessShaders.put(id, postShader);
	}

	/** Adds a new stage to this pipeline. Stages are executed in the order of which they are added to the pipeline. */
	public final void addStage (final Stage stage) {
		this.stages.add(stage);
	}

	/** Releases any openGL resource held by this pipeline */
	public final void destroy (final IGL gl) {
		// The renderable is destroyed first, then the shader programs, then the framebuffers.
		// Stages and command plugins are left alone, and the maps keep their entries.
		if (this.renderable != null) {
			this.renderable.destroy(gl);
		}

		for (final Iterator i = this.postProcessShaders.values().iterator(); i.hasNext();) {
			((PostProcessShader)i.next()).destroy();
		}

		for (final Iterator i = this.framebuffers.values().iterator(); i.hasNext();) {
			((Framebuffer)i.next()).destroy(gl);
		}
	}

	/** Returns the previously registered command plugin with the given id. */
	public final ICommandPlugin getCommandPlugin (final String id) {
		return (ICommandPlugin)this.commandPlugins.get(id);
	}

	/** Returns the framebuffer with the given id, or null if no framebuffer with the given id is defined. */
	public final Framebuffer getFramebuffer (final String id) {
		return (Framebuffer)this.framebuffers.get(id);
	}

	/** Returns an {@link Iterable} of all framebuffers defined in this Pipeline with their ids */
	public final Iterable getFramebuffers () {
		// Live view of the map: keys are ids, values are Framebuffer instances.
		return this.framebuffers.entrySet();
	}

	/** Returns the id of this pipeline. */
	public final String getId () {
		return this.id;
	}

	protected final PipelinePluginApi getPluginApi () {
		return this.pluginApi;
	}

	/** Returns the PostProcessShader instance associated with the given id or null if no such PostProcessShader is defined. */
	public final PostProcessShader getPostProcessShader (final String postShader) {
		return (PostProcessShader)this.postProcessShaders.get(postShader);
	}

	/** Returns an {@link Iterable} of all {@link PostProcessShader} instances defined for this Pipeline. */
	public final Iterable getPostProcessShaders () {
		return this.postProcessShaders.values();
	}

	/** Returns the {@link IPipelineRenderable} assigned to this Pipeline. */
	public final IPipelineRenderable getRenderable () {
		return this.renderable;
	}

	/** Returns the Shader associated with the given id or null if no such Shader is defined or if this pipeline is not initialized. */
	protected final Shader getShader (final String shaderId) {
		// The asset manager is null until init has run, so no shader can be obtained before init.
		final AssetManager am = this.assetManager;
		final PostProcessShader postShader = getPostProcessShader(shaderId);
		return am == null || postShader == null ? null : postShader.getShader(am);
	}

	/** Returns the stage with the given id or null if no such Stage is defined. */
	public final Stage getStage (final String id) {
		for (final Iterator i = this.stages.iterator(); i.hasNext();) {
			final Stage s = (Stage)i.next();
			// Linear scan: with duplicate stage ids the first one added wins, and a null id throws
			// NullPointerException.
			if (id.equals(s.getId())) return s;
		}
		return null;
	}

	/** Returns an {@link Iterable} with all stages defined for this Pipeline. */
	public final Iterable getStages () {
		return this.stages;
	}

	/** Returns the render state of this pipeline, which includes the {@link IGLApi openGL} context it is using
	 * and the {@link SceneView view} that is being rendered. */
	protected final RenderContext getState () {
		return this.state;
	}

	/** Initializes this pipeline with the given asset manager and sets up the multiple render targets of framebuffers
	 * that have more than one color attachment. */
	public final void init (final AssetManager assetManager) {
		// Only the asset manager and MRT layout are set here; framebuffer sizes are set separately
		// by initFramebuffers.
		this.assetManager = assetManager;

		for (final Iterator i = this.framebuffers.values().iterator(); i.hasNext();) {
			final Framebuffer fb = (Framebuffer)i.next();
			final Set attachments = fb.getAttachments();
			// A TreeSet keeps the enum's ordinal order, so Color0 always precedes Color1 whatever
			// order getAttachments returns.
			final TreeSet mrtAttachments = new TreeSet();
			for (final Iterator j = attachments.iterator(); j.hasNext();) {
				final Attachment a = (Attachment)j.next();
				// Depth (1) and Stencil (2) are skipped; every other attachment, including any
				// whose table slot stayed 0, counts as a color target.
				switch (buildAttachmentIndex()[a.ordinal()]) {
				case 1:
				case 2:
					continue;
				}
				mrtAttachments.add(a);
			}
			// Only two or more color targets make an MRT; e.g. {Depth, Color1, Color0} yields
			// [Color0, Color1], while {Color0, Depth} leaves the framebuffer unchanged.
			if (mrtAttachments.size() > 1) {
				// MRT
				final Attachment[] mrtAttachmentsArray = new Attachment[mrtAttachments.size()];
				mrtAttachments.toArray(mrtAttachmentsArray);
				fb.setMRTAttachments(mrtAttachmentsArray);
			}
		}
	}

	/** Initializes all Framebuffers with the given viewport size. */
	public final void initFramebuffers (final IGL gl, final Viewport viewport) {
		final int viewportWidth = viewport.width;
		final int viewportHeight = viewport.height;

		for (final Iterator i = this.framebuffers.values().iterator(); i.hasNext();) {
			final Framebuffer fb = (Framebuffer)i.next();
			// Every framebuffer gets the full viewport size.
			fb.init(gl, viewportWidth, viewportHeight);
		}
	}

	/** Renders this Pipeline against the given view, that is for each stage that is not disabled, executes in order the
	 * commands attached to it.
	 * @throws IllegalArgumentException if no renderable is assigned to this Pipeline */
	@Override
	public final void render (final IGLApi gl, final SceneView view) {
		// A renderable must be assigned through setRenderable first; without one nothing in the
		// state is touched.
		if (this.renderable == null) throw new IllegalArgumentException();

		// state.reset is reached only if every stage returns normally; an exception leaves the
		// state still holding this pass's values.
		final RenderContext state = this.state;
		final IPipelineRenderable renderable = this.renderable;

		/* inizializza gli attributi di stato */
		state.glApi = gl;
		state.renderable = renderable;
		state.pipeline = this;
		state.sceneView = view;
		// Set at the start of every pass; PipelinePluginApi.abort clears it, and the remaining
		// commands are skipped.
		state.active = true;

		/* processa gli stage */
		for (int i = 0; i < this.stages.size(); ++i) {
			final Stage stage = (Stage)this.stages.get(i);
			if (stage.isEnabled()) {
				stage.render(this.state);
			}
		}

		/* resetta gli attributi di stato */
		state.reset();
	}

	/** Assigns a {@link IPipelineRenderable} to this Pipeline, on which this pipeline will operate during the execution of
	 * {@link #render(IGLApi, SceneView)} */
	public final void setRenderable (final IPipelineRenderable renderable) {
		this.renderable = renderable;
	}

	/** Returns the String representation of this Pipeline, which is the Pipeline id. */
	@Override
	public final String toString () {
		return this.id;
	}
}

package com.ixledex.material;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.material.graph.compiler.Attribute;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resource storing references to single or multiple shaders of the same class
 */
public final class MaterialShader implements Comparable {
	private final AssetManager assets;
	private final String name;
	/**
	 * Counts owners of this MaterialShader through use and release, apart from the compiled Shader
	 * references in shaders.
	 */
	private final AtomicInteger refCount;
	private String fragmentSource, vertexSource;
	private int maxLights;
	/**
	 * set marks the sources dirty; the next getShader clears the flag and drops all cached
	 * variants.
	 */
	private boolean dirty, tangentActive;
	/**
	 * Starts with 16 slots; getShader enlarges it from the light limit in the vertex source and
	 * never shrinks it.
	 */
	private Shader shaders[] = new Shader[16];
	
	
	public MaterialShader(final AssetManager assets, final String name) {
		this.assets = assets;
		this.name = name;
		this.refCount = new AtomicInteger();
	}
	
	/**
	 * Inject defines in a shader source
	 * @param shader The original shader source
	 * @param defines The string to inject into the source
	 * @return The new resulting shader source
	 */
	private static final String injectDefines(String shader, final String defines) {
		/* Lookup line in which the version directive is present. When not found the defines go first */
		final int versionIndex = shader.indexOf("#version");
		
		StringBuilder builder = new StringBuilder(shader.length() + defines.length());
		// GLSL requires #version to come first, so defines go after that line; without it they are
		// prepended.
		if (versionIndex != -1) {
			/* Find new line after version directive, as the define needs to be inserted after it */
			int endIndex = shader.indexOf("\n", versionIndex) + 1;
			builder.append(shader);
			builder.insert(endIndex, defines);
		} else {
			builder.append(defines);
			builder.append(shader);
		}
		
		shader = builder.toString();
		
		return shader;
	}
	
	private final static void appendDefine(final StringBuilder builder, final String name) {
		builder.append("#define ");
		builder.append(name);
		builder.append("\n");
	}
	
	public final int compareTo(final MaterialShader shader) {
		return this.name.compareTo(shader.getName());
	}
	
	@Override
	public final int compareTo(Object o) {
		return compareTo((MaterialShader)o);
	}
	
	/**
	 * @return The {@link AssetManager} of this shader
	 */
	public final AssetManager getAssets() { return this.assets; }
	
	public final String getFragment() { return this.fragmentSource; }
	
	public final String getName() { return this.name; }
	
	public final int getRefCount() { return this.refCount.get(); }
	
	/**
	 * Return {@link Shader} object when available. Otherwise return <code>null</code>
	 * @return The {@link Shader} object or <code>null</code>
	 */
	protected final Shader getShader(final GeometryData geometry, final int numLights) {
		if (this.assets.shaders == null)
			throw new IllegalArgumentException();
		
		/* Shader source has changed */
		if (this.dirty) {
			/* No longer dirty */
			this.dirty = false;
			
			/* Unreference assets */
			this.unreferenceAssets();
			
			/* Get max number of light from vertex shader source */
			final Matcher matcher = Pattern.compile(".*[#]define IXLEDEX_MAX_NUM_LIGHTS (\\d+).*",
					Pattern.DOTALL).matcher(this.vertexSource);
			
			// Example: "#define IXLEDEX_MAX_NUM_LIGHTS 4" gives maxLights 4 and 80 slots;
			// without the define no light variants exist.
			if (matcher.matches()) {
				/* Parse maximum number of lights configured in the vertex shader */
				this.maxLights = ParserUtils.parseInt(matcher.group(1));
			} else {
				this.maxLights = 0;
			}
			
			/* Resize shader index array (16 trait combinations for each light count from 0 to max) */
			final int maxShaders = (this.maxLights << 4) + 16;
			
			if (this.shaders.length < maxShaders) {
				this.shaders = new Shader[maxShaders];
			}
		}
		
		/* Determine shader */
		boolean hasSkinning=false, hasMorphing=false, requiresUV2=false, hasMorphTargets=false;
		// Null geometry selects the variant without vertex traits.
		if (geometry != null) {
			final VertexData vertices = geometry.getVertices();
			
			/* Determine vertex traits */
			hasSkinning = vertices.hasSkinning();
			hasMorphing = vertices.hasMorphing();
			hasMorphTargets = vertices.hasMorphTargets();
			
			/* Determine if UV2 buffer is needed */
			if (hasMorphing) {
				// UV2 is needed only when morph frames do not all share one texCoords array;
				// references are compared, not contents.
				Vec2Array uvBuffer = null;
				
				for(final Object frame : vertices.morph.getFrameVertexDatas()) {
					final VertexData morphTarget = (VertexData) frame;
					if (uvBuffer == null) uvBuffer = morphTarget.texCoords;
					else if (uvBuffer != morphTarget.texCoords) {
						requiresUV2 = true;
						break;
					}
				}
			}
		}
		
		/* Check auxiliary or vertex trait flags */
		final int activeLights = MathFunc.clamp(numLights, 0, this.maxLights);
		
		// Bit 0 skinning, bit 1 morphing, bit 2 UV2, bit 3 morph targets, lights from bit 4 up.
		// Example: skinning with 2 lights gives 0b100001 = 33.
		final int index = (hasMorphTargets? 0b1000:0b0000) |
				(hasSkinning? 0b0001:0b0000) |
				(hasMorphing? 0b0010:0b0000) |
				(requiresUV2? 0b0100:0b0000) |
				(activeLights << 4);
		
		/* Lookup shader */
		Shader shader;
		// The array is locked on every access because unreferenceAssets and onContextLost clear it
		// from other calls.
		synchronized (this.shaders) {
			shader = this.shaders[index];
		}
		
		/* Create shader if not found */
		if (shader == null) {
			/* Generate unique shader name */
			final int capacity = this.name.length() + index > 9 ? 3 : 2;
			
			// Name is name + "/" + index, e.g. "name/33", so variants are shared through the asset
			// manager's shader cache by this key.
			final String shaderName = new StringBuilder(capacity)
				.append(this.name)
				.append("/")
				.append(index).toString();
			
			/* Try to find previously compiled shader instance */
			shader = this.assets.shaders.use(shaderName);
			
			/* Create and compile shader instance if it has not been generated yet */
			if (shader == null) {
				final String vertexShader = this.vertexSource;
				final String fragmentShader = this.fragmentSource;
				
				/* Create shader instance with shader source */
				if (vertexShader != null && fragmentShader != null) {
					/* Use default name and no defines when no information for generating shader is active */
					if (!hasSkinning && !hasMorphing && !hasMorphTargets && activeLights == 0) {
						// requiresUV2 implies hasMorphing, so this test covers every trait and
						// compiles the sources unchanged.
						shader = new Shader(shaderName, vertexShader, fragmentShader);
					} else {
						/* Prepare defines */
						final StringBuilder builder = new StringBuilder(64);
						
						/* Set number of lights */
						builder
							.append("#define ")
							.append("IXLEDEX_NUM_LIGHTS")
							.append(' ')
							.append(activeLights)
							.append("\n");
						
						/* Set flags for skinning/moprhing */
						if (hasSkinning || hasMorphing || hasMorphTargets) {
							/* Determine if normal/tangent is used by shader */
							final ShaderIn in = ShaderIn.normal;
	
							// Normal use is detected by searching the vertex source for the normal
							// attribute's declaration text.
							final boolean hasNormal = vertexShader.contains(new Attribute(
								in.type, in.precision, -1, in.name(), null
							).toString());
							
							/* Set flags for skinning shader */
							if (hasSkinning) {
								appendDefine(builder, "IXLEDEX_SKINNING");
								
								/* When normal/tangent buffers are used apply them in the skinning shader too */
								if (hasNormal) appendDefine(builder, "IXLEDEX_SKINNING_NRMTAN");
							}
							
							/* Set flags for morphing shader */
							if (hasMorphing) {
								appendDefine(builder, "IXLEDEX_MORPHING");
								
								/* When normal/tangent buffers are used apply them in the morphing shader too */
								if (hasNormal) appendDefine(builder, "IXLEDEX_MORPHING_NRMTAN");
								
								/* When UV2 buffers are used apply them in the morphing shader too */
								if (requiresUV2) appendDefine(builder, "IXLEDEX_MORPHING_UV");
							}
							
							/* Set flags for morph targets shader */
							if (hasMorphTargets) {
								appendDefine(builder, "IXLEDEX_MORPHTARGETS");
								
								/* When normal/tangent buffers are used apply them in the morph targets shader too */
								if (hasNormal) appendDefine(builder, "IXLEDEX_MORPHTARGETS_NRMTAN");
							}
						}
						
						final String defines = builder.toString();
						
						// Both stages get the same defines so they agree on light count and
						// traits.
						shader = new Shader(shaderName,
								MaterialShader.injectDefines(vertexShader, defines),
								MaterialShader.injectDefines(fragmentShader, defines));
					}
				} else
					shader = null;
				
				/* Register shader in the asset manager */
				if (shader != null)
					this.assets.shaders.use(shader);
			}
			
			/* Register shader in field */
			if (shader != null) {
				// Lookup and creation above ran without the lock, so the slot is checked again
				// before storing.
				synchronized (this.shaders) {
					final Shader registeredShader = this.shaders[index];
					if (registeredShader == null)
						this.shaders[index] = shader;
					else {
						/* Another shader was registered meanwhile; release this one */
						shader.release();
						shader = registeredShader;
					}
				}
			}
		}
		
		return shader;
	}
	
	public final String getVertex() { return this.vertexSource; }
	
	public final boolean isInputActive(final ShaderIn in) {
		// Tangent use is cached in set; other inputs scan the vertex source on every call.
		return in == ShaderIn.tangent ? this.tangentActive : this.isInputActive_(in);
	}
	
	/**
	 * Check if the attribute is declared in the vertex shader source.
	 * @param in The shader input
	 * @return <code>true</code> if the input is declared
	 */
	public final boolean isInputActive_(final ShaderIn in) {
		boolean result = false;
		
		/* Look for shader input flag in vertex source */
		final String shader = this.vertexSource;
		
		if (shader != null) {
			// Matches only single-space declarations as "attribute precision type name" or "in
			// precision type name".
			final String source = " " + in.precision + " " + in.type + " " + in.name();
			final String id_gl2 = "attribute" + source;
			final String id_gl3 = "in" + source;
			
			/* Flag found? */
			if (shader.contains(id_gl2) || shader.contains(id_gl3))
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Is called when the context is lost.
	 */
	public final void onContextLost() {
		synchronized (this.shaders) {
			// Slots are emptied without release, so the next getShader fetches or recompiles each
			// variant.
			Arrays.fill(this.shaders, null);
		}
	}
	
	/**
	 * Decrement reference counter
	 */
	public final int release() {
		/* Decrement reference counter */
		final int newRefCount = this.refCount.decrementAndGet();
		
		/* Assert negative reference counts */
		if (newRefCount < 0) {
			// A negative count is only logged; the value is still returned.
			Log.println(this.name + " with negative refCount: " + newRefCount);
		}
		
		return newRefCount;
	}
	
	/**
	 * Set the vertex and fragment shader sources and schedule a shader update.
	 * @param vertex The vertex shader
	 * @param fragment The fragment shader
	 */
	public final void set(final String vertex, final String fragment) {
		/* Buffer vertex shader in field */
		this.vertexSource = vertex;
		
		/* Buffer fragment shader in field */
		this.fragmentSource = fragment;
		
		/* Unreference assets */
		this.unreferenceAssets();
		
		/* Check if the tangent buffer is used in the vertex shader source */
		this.tangentActive = this.isInputActive_(ShaderIn.tangent);
		
		/* Schedule shader update */
		this.dirty = true;
	}
	
	/**
	 * @return The shader name
	 */
	@Override
	public final String toString() {
		return this.name;
	}
	
	/**
	 * Unreference referenced assets
	 */
	public final void unreferenceAssets() {
		// Each cached variant is released once and its slot emptied, so getShader rebuilds it on
		// the next call.
		synchronized (this.shaders) {
			for (int i=0; i<this.shaders.length; i++) {
				final Shader shader = this.shaders[i];
				
				if (shader != null)
					shader.release();
				
				this.shaders[i] = null;
			}
		}
	}
	
	/**
	 * Increment reference counter
	 */
	public final int use() {
		/* Increment reference counter */
		final int newRefCount = this.refCount.incrementAndGet();
		
		return newRefCount;
	}
}

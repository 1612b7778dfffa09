/*
 * Accumulates deferred lighting by drawing one quad per active positional light into the currently
 * bound render target, using additive blending with depth test and depth write off.
 * LightMatrixWriter packs each light's properties into 16 floats. With instancing,
 * uploadLightMatrices streams those matrices into a GL buffer, bindAttributes exposes it as four
 * per-instance vec4 attributes, and a single instanced draw covers all lights. Without instancing,
 * render copies the same 16 floats into four vec4 uniforms and issues one draw per light. The
 * constructor must load the shader successfully before render may be called, and isInitialized
 * reports whether it did.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.IxleDex;
import com.ixledex.camera.PerspectiveProjection;
import com.ixledex.camera.View;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightModel;
import com.ixledex.light.LightProperty;
import com.ixledex.light.Lights;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureID;
import com.ixledex.visibility.IVolume;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class AccumPass implements IDestroyable, Batch.IBatchAttributes {
	
	/**
	 * Receives light properties through the ILightModel callbacks and packs them into one 16-float
	 * matrix that is overwritten on each call. The seven properties requested by
	 * setLightProperties together fill every slot, so no value from the previous light survives.
	 */
	static final class LightMatrixWriter implements ILightModel {

		final float[] matrixValues = new float[16];

		/**
		 * Only the property-writing side of ILightModel is used here, so intensity and light-count
		 * queries are unsupported.
		 */
		@Override
		public final float getLightIntensityAt(final ILight light, final IVolume volume) {
			throw new UnsupportedOperationException();
		}

		@Override
		public final int getMaxNumLights() {
			throw new UnsupportedOperationException();
		}

		@Override
		public final boolean setLightProperties(final ILight light, final boolean compatMode) {
			// Non-positional lights get no matrix, and callers skip them when false comes back.
			if (!light.getLightType().isPositional())
				return false;

			// Convert light properties to 4x4 matrix

			boolean result = true;
			// Uses &= rather than && so every property is still requested after one fails, and the
			// result is true only if the light accepted all seven.
			result &= light.getProperty(this, LightProperty.positionOrDirectionMv);
			result &= light.getProperty(this, LightProperty.linearAttenuation);
			result &= light.getProperty(this, LightProperty.color);
			result &= light.getProperty(this, LightProperty.shininess);
			result &= light.getProperty(this, LightProperty.screenProj);
			result &= light.getProperty(this, LightProperty.spotDirectionMv);
			result &= light.getProperty(this, LightProperty.spotCutoff);

			return result;
		}

		private void setVec3At(final int offset, final float x, final float y, final float z) {
			matrixValues[offset + 0] = x;
			matrixValues[offset + 1] = y;
			matrixValues[offset + 2] = z;
		}

		@Override
		public final boolean setLightProperty(
			final LightProperty property, final float x, final float y, final float z, final float w
		) {
			// Layout is [0..3] view position and linear attenuation, [4..7] color and shininess,
			// [8..11] screen rectangle, and [12..15] spot direction and cosine of the cutoff.
			// bindAttributes and render read it back as four vec4s in that order.
			switch (property) {
			case color: // *** [4]:color.r [5]:color.g [6]:color.b
				setVec3At(4, x, y, z);
				break;

			case spotCutoff: // *** [15]:cos(spotCutoff)
				// Converts the cutoff in degrees to its cosine, so a 60-degree cutoff stores 0.5
				// and the default 180 stores -1.
				matrixValues[15] = MathFunc.cos(MathFunc.toRadians(x));
				break;
			case spotDirectionMv: // *** [12]:directionX [13]:directionY [14]:directionZ
				setVec3At(12, x, y, z);
				break;
			case linearAttenuation: // *** [3]:linearAttenuation
				matrixValues[3] = x;
				break;
			case positionOrDirectionMv: // *** [0]:positionX [1]:positionY [2]:positionZ
				setVec3At(0, x, y, z);
				break;

			case shininess: // *** [7]:shininess
				matrixValues[7] = x;
				break;
			case screenProj: // *** [8]:rect-x [9]:rect-y [10]:rect-width [11]:rect-height
				matrixValues[8] = x;
				matrixValues[9] = y;
				matrixValues[10] = z;
				matrixValues[11] = w;
				break;
			// Only the view-space position is accepted here, and the world-space property throws
			// like any unlisted one.
			case positionOrDirection:
				throw new IllegalStateException();
			default:
				throw new IllegalStateException();
			}
			return true;
		}

	}

	/**
	 * Copies four consecutive floats into the given vector and returns it, so the caller's shared
	 * tmpVec is refilled on each read.
	 */
	private static Vec4 readVec4(final Vec4 vec, final float[] values, final int offset) {
		vec.set(values[offset + 0], values[offset + 1], values[offset + 2], values[offset + 3]);
		return vec;
	}

	/**
	 * GL buffer name for the instanced light matrices; it is 0 until the first upload creates it
	 * and becomes 0 again after destroy.
	 */
	private int instanceBuffer;
	/**
	 * Allocated size in bytes of instanceBuffer, which grows when an upload needs more and is
	 * reset only by destroy.
	 */
	private int instanceBufferCapacity;
	private final Vec4 tmpVec = new Vec4();
	/**
	 * Byte distance between consecutive light matrices in instanceBuffer, set to 64 by each upload
	 * that has lights.
	 */
	private int instanceStride;
	private final Mat4x4 invProjection = new Mat4x4();
	private final Batch quadBatch = Batch.newPersistent();
	private final LightMatrixWriter lightWriter;
	/**
	 * Chooses between the instanced path, which reads attributes from instanceBuffer, and the
	 * per-light uniform path; it is fixed at construction.
	 */
	private boolean instancingSupported;
	private ShaderUniform projInvUniform;
	/**
	 * These per-light uniforms are created only when instancing is unsupported; otherwise they
	 * stay null and the attribute locations are used instead.
	 */
	private ShaderUniform lightPosUniform;
	private ShaderUniform lightSpotUniform;
	private ShaderUniform lightColorUniform;
	private ShaderUniform windowUniform;
	private int lightPosAttrib;
	private int lightSpotAttrib;
	private int lightColorAttrib;
	private int windowAttrib;

	private final Shader shader;

	private final RenderState renderState;

	/**
	 * Builds the shader source, loads it, and records either attribute locations or uniforms
	 * depending on instancing support.
	 */
	public AccumPass(final IGL gl) {
		{Shapes.createQuadZ(quadBatch, 1, 1, 0, 0, Vec3.zero, false, null);}
		lightWriter = new LightMatrixWriter();

		final boolean glsl130 = IxleDex.get().getGlslVersion() >= 130;

		String defines = "";

		instancingSupported = gl.isSupported(GLApiExt.instancing);
		// SPOT is always defined, while INSTANCED switches the shader to its attribute inputs.
		defines += "#define SPOT\n";

		if (instancingSupported)
			defines += "#define INSTANCED\n";

		defines += ShaderGenerator.N_DECOMPRESS_DEFINE;
		if (defines.length() > 0)
			defines += "#line 0\n";

		// Only set once the shader has been loaded successfully
		Shader loadedShader = null;

		// On IOException shader_ stays null, so the shader field ends up null and isInitialized
		// returns false.
		Shader shader_ = null;
		try {
			// GLSL 1.30 sources get a version line plus defines that map the older attribute,
			// varying, texture2D and gl_FragColor names to their 1.30 forms.
			String vshContent = glsl130 ? "#version 130\n" + "#define attribute in\n" + "#define varying out\n" + "#line 0\n" : "";
			vshContent += defines + Stream
				.streamToString(new Stream("/com/ixledex/renderer/deferred/lightFactors.vsh"));

			String fshContent = glsl130 ? "#version 130\n" + "#define varying in\n" + "#define texture2D texture\n"
				+ "#define gl_FragColor fragColor\n" + "out vec4 fragColor;\n" + "#line 0\n" : "";
			fshContent += defines + Stream.streamToString(new Stream("/com/ixledex/renderer/deferred/lightFactors.fsh"));

			shader_ = new Shader("", vshContent, fshContent);
		} catch (final IOException e) {
			Log.printStack(e);
		}

		if (shader_ != null) {
			final ShaderState shaderState = shader_.getState();
			final ShaderUniform normalPosUniform = new ShaderUniform("normalPosTex", ShaderType.sampler2D);
			// Binds the normalPosTex sampler to texture unit 0.
			normalPosUniform.setValue(new Int(0));
			projInvUniform = new ShaderUniform("projInv", ShaderType.mat4);

			shaderState.addUniform(normalPosUniform);
			shaderState.addUniform(projInvUniform);
			if (!instancingSupported) {
				lightPosUniform = new ShaderUniform("lightPos", ShaderType.vec4);
				lightSpotUniform = new ShaderUniform("lightSpot", ShaderType.vec4);
				lightColorUniform = new ShaderUniform("lightColor", ShaderType.vec4);
				windowUniform = new ShaderUniform("window", ShaderType.vec4);

				shaderState.addUniform(lightPosUniform);
				shaderState.addUniform(lightSpotUniform);
				shaderState.addUniform(lightColorUniform);
				shaderState.addUniform(windowUniform);
			}

			// After a successful load the source strings are dropped; attribute locations can only
			// be queried once the program exists.
			if (shader_.load(gl)) {
				shader_.setVertexCode(null);
				shader_.setFragmentCode(null);

				if (instancingSupported) {
					final int program = shader_.getProgram();
					lightPosAttrib = gl.glGetAttribLocation(program, "lightPos");
					lightSpotAttrib = gl.glGetAttribLocation(program, "lightSpot");
					lightColorAttrib = gl.glGetAttribLocation(program, "lightColor");
					windowAttrib = gl.glGetAttribLocation(program, "window");

					// Hands this to the batch as its attribute binder, which is how bindAttributes
					// receives the VAO used to attach the per-instance matrices.
					quadBatch.setUserAttributes(this);
				}
				loadedShader = shader_;
			}
		}
		// Assigned only when load succeeded, so a failed compile or link also leaves the pass
		// uninitialized.
		shader = loadedShader;

		// Additive blending with depth test and write off makes each light's quad add its
		// contribution on top of what earlier lights wrote.
		renderState = new RenderState();
		renderState.depthTest = false;
		renderState.depthWrite = false;
		renderState.blending = TextureID.AlphaMode.Additive;
	}

	/**
	 * Returns the number of matrices written to instanceBuffer, which is the instance count to
	 * draw; a return of 0 means nothing was uploaded and the buffer is left untouched.
	 */
	private final int uploadLightMatrices(final IGL gl, final Lights lights) {
		final int numLights = lights.getNumLights();
		int numEnabledLights = 0;

		// This first pass only counts lights to size the temporary buffer. Requesting screenProj
		// also writes into lightWriter, but the second pass overwrites it.
		for (int i = 0; i < numLights; i++) {
			final ILight light = lights.getLight(i);
			if (!light.isLightActive())
				continue;

			@SuppressWarnings("null")
			final boolean properlySet = light.getLightType().isPositional()
				&& light.getProperty(lightWriter, LightProperty.screenProj);

			if (properlySet) {
				numEnabledLights += 1;
			}
		}

		// This return comes before BufferPool.push, so no pop is left unmatched.
		if (numEnabledLights == 0)
			return 0;

		final int floatsPerLightMatrix = 16;
		final int bytesPerLightMatrix = 4 * floatsPerLightMatrix;

		// The GL buffer is sized for every light, active or not, so later frames with more active
		// lights reuse it without reallocating; for example, 10 lights give 640 bytes.
		final int maxBufferBytes = bytesPerLightMatrix * numLights;
		int usedBufferBytes = bytesPerLightMatrix * numEnabledLights;

		// The push and pop bracket the pooled temporary buffer used for this upload.
		BufferPool.push();

		final ByteBuffer byteBuffer = BufferPool.useByteBuffer(usedBufferBytes);
		final FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
		for (final ILight light : lights) {
			if (!light.isLightActive())
				continue;

			// setLightProperties can still refuse a light counted above if any property fails, so
			// fewer matrices may be written than were counted.
			if (lightWriter.setLightProperties(light, true)) {
				floatBuffer.put(lightWriter.matrixValues);
			}
		}

		// The float position times 4 gives the bytes actually written. For example, if 3 lights
		// are counted (192 bytes) but only 2 are written, that is 32 floats or 128 bytes, so
		// numEnabledLights becomes 2 and the limit drops to 128 to upload only written data.
		final int usedBufferBytes_ = floatBuffer.position() << 2;
		if (byteBuffer.limit() != usedBufferBytes_) {
			numEnabledLights = usedBufferBytes_ / (floatsPerLightMatrix << 2);
			usedBufferBytes = bytesPerLightMatrix * numEnabledLights;
			((Buffer) byteBuffer).limit(usedBufferBytes_);
		}

		if (numEnabledLights > 0) {
			if (instanceBuffer == 0)
				instanceBuffer = gl.glGenBuffer();

			gl.glBindBuffer(34962, instanceBuffer);

			instanceStride = bytesPerLightMatrix;

			// Reallocates only when the current allocation cannot hold this upload, and the data
			// is then written from offset 0.
			if (instanceBufferCapacity < usedBufferBytes) {
				gl.glBufferData(34962, maxBufferBytes, null, 35048);

				instanceBufferCapacity = maxBufferBytes;
			}

			gl.glBufferSubData(34962, 0, byteBuffer);
			gl.glBindBuffer(34962, 0);
		}

		BufferPool.pop();

		return numEnabledLights;
	}

	/**
	 * Attaches instanceBuffer to the quad's VAO as four vec4 float attributes at byte offsets 0,
	 * 16, 32 and 48 with a 64-byte stride, so each instance reads one light matrix. The w
	 * components carry linear attenuation, shininess, rectangle height and the spot cosine.
	 */
	@Override
	public final void bindAttributes(final IGL gl, final HwVao vao) {
		vao.bindBuffer(gl, 34962, instanceBuffer);

		int byteOffset = 0;

		// *** [0]:positionX [1]:positionY [2]:positionZ
		vao.enableVertexAttribArray(gl, lightPosAttrib, 4, 5126, false, instanceStride, byteOffset, 1);
		byteOffset += 16;

		// *** [4]:color.r [5]:color.g [6]:color.b
		vao.enableVertexAttribArray(gl, lightColorAttrib, 4, 5126, false, instanceStride, byteOffset, 1);
		byteOffset += 16;

		// *** [8]:rect-x [9]:rect-y [10]:rect-width [11]:rect-height
		vao.enableVertexAttribArray(gl, windowAttrib, 4, 5126, false, instanceStride, byteOffset, 1);
		byteOffset += 16;

		// *** [12]params-x [13]params-y [14]params-z [15]params-w
		vao.enableVertexAttribArray(gl, lightSpotAttrib, 4, 5126, false, instanceStride, byteOffset, 1);
	}

	/**
	 * Releases the quad, the shader and the instance buffer. Resetting instanceBuffer and its
	 * capacity lets a later upload create the buffer again.
	 */
	@Override
	public final void destroy(final IGL gl) {
		quadBatch.free();
		quadBatch.destroy(gl);

		// Shader

		if (shader != null)
			shader.unload(gl);

		// Instance buffer

		if (instanceBuffer != 0) {
			gl.glDeleteBuffer(instanceBuffer);
			instanceBuffer = 0;
		}
		instanceBufferCapacity = 0;
	}

	public final boolean isInitialized() {
		return shader != null;
	}

	/** Render to currently bound render target */
	public final void render(final View view, final Renderer renderer, final Lights lights) {
		// Calling render on a pass whose shader failed to load is an error.
		if (shader == null)
			throw new IllegalStateException();

		final PerspectiveProjection perspective = view.projection.getPerspective();
		final Mat4x4 projMat4 = perspective.getMatrix();
		// The inverse of the current perspective projection is recomputed and passed as projInv on
		// every call, since the view may change between calls.
		invProjection.inverse(projMat4);
		projInvUniform.setValue(invProjection);

		final IGL gl = renderer.getCurrentContext().getGL();

		// Render lights to currently bound render target

		renderer.setRenderState(renderState);
		// The instanced path makes one draw with as many instances as matrices were uploaded.
		if (instancingSupported) {
			final int instances = uploadLightMatrices(gl, lights);
			renderer.render(quadBatch, null, shader, instances);
		} else {
			// The fallback makes one draw per accepted light, with its matrix split across the
			// four vec4 uniforms in the same order as bindAttributes.
			final int numLights = lights.getNumLights();

			for (int i = 0; i < numLights; i++) {
				final ILight light = lights.getLight(i);
				if (!light.isLightActive())
					continue;

				if (lightWriter.setLightProperties(light, true)) {
					lightPosUniform.setValue(readVec4(tmpVec, lightWriter.matrixValues, 0));
					lightColorUniform.setValue(readVec4(tmpVec, lightWriter.matrixValues, 4));
					windowUniform.setValue(readVec4(tmpVec, lightWriter.matrixValues, 8));
					lightSpotUniform.setValue(readVec4(tmpVec, lightWriter.matrixValues, 12));

					renderer.render(quadBatch, null, shader, 1);
				}
			}
		}

		// Restores the default state so additive blending does not carry over into later passes.
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
	}
}

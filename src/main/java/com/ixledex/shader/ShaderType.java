/*
 * Enumerates the GLSL uniform types the engine handles and uploads a uniform's value through IGL
 * according to its type. send dispatches on the constant. A struct value uploads itself. Any other
 * value is cast to the math class that ShaderUniform.createValue pairs with the type and passed to
 * the matching glUniform call, and matrix arrays are first packed into a pooled FloatBuffer.
 * sizeInFloats and toString give each type's float footprint and its GLSL spelling.
 */
package com.ixledex.shader;

import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.util.IValueCopy;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public enum ShaderType {
	Int,
	Float,

	vec2,
	vec3,
	vec4,

	mat3,
	mat4,

	sampler2D,
	sampler3D,
	samplerCube,

	// struct type used by the built-in lights
	LightMaterial;



	/**
	 * Only LightMaterial reaches the default branch, so it is the one struct type, and any
	 * constant not listed here would also count as a struct.
	 */
	public final boolean isStruct() {
		switch (this) {
			case Float:
			case Int:
			case mat3:
			case mat4:
			case sampler2D:
			case sampler3D:
			case samplerCube:
			case vec2:
			case vec3:
			case vec4: return false;
			default: return true;
		}
	}

	public final boolean isTextureUnit() {
		return this == sampler2D || this == sampler3D || this == samplerCube;
	}



	/**
	 * A plain value with a negative location uploads nothing, which covers both -2 (not yet
	 * resolved) and -1 (not in the program). Struct values skip this check and upload through
	 * ShaderStructValue.send.
	 */
	protected final void send(IGL igl, ShaderUniform uniform) {
		final IValueCopy value = uniform.getValue();

		if (value instanceof ShaderStructValue) {
			((ShaderStructValue) value).send(igl);

		} else {
			final int l;

			if ((l = uniform.location) >= 0) {
				final GLc gLc = igl.getGLc();

				switch (this) {
					// Float uniforms hold a Percent, whose get() supplies the float.
					case Float:		igl.glUniform(l, ((Percent)value).get());												break;
					// Samplers share the int path because their value is an Int holding the
					// texture unit number.
					case Int:
					case sampler2D:
					case sampler3D:
					case samplerCube:igl.glUniform(l, ((Int)value).get());													break;
					case vec2: 		final Vec2 vec2 = (Vec2)value; igl.glUniform(l, vec2.x,vec2.y);							break;
					case vec3: 		final Vec3 vec3 = (Vec3)value; igl.glUniform(l, vec3.x,vec3.y,vec3.z);					break;
					case vec4: 		final Vec4 vec4 = (Vec4)value; igl.glUniform(l, vec4.x,vec4.y,vec4.z,vec4.w);			break;

					case mat3:		if (value.getClass() == Mat4x4Array.class) {
										final Mat4x4Array array = (Mat4x4Array) value;
										final int length = array.length;
										final FloatBuffer buffer = BufferPool.useFloatBuffer(length * 9);
										// copy the upper-left 3x3 of each 4x4 matrix
										int mat, src; for (mat = 0; mat < length; mat++) {
											// Each 4x4 matrix takes 16 floats in raw(), and the
											// three puts take the first three floats of each of
											// its first three groups of four. For mat = 2, src =
											// 32 and the copied ranges are 32-34, 36-38 and 40-42,
											// which gives 9 floats per matrix to fill the length *
											// 9 buffer.
											src = mat << 4;
											buffer.put(array.raw(), src, 3);
											buffer.put(array.raw(), src + 4, 3);
											buffer.put(array.raw(), src + 8, 3);
										}
										((Buffer) buffer).rewind();
										// The rewind above is needed because the puts left the
										// position at the end, and the upload reads from the
										// current position.
										igl.glUniformMatrix3(l, length, false, buffer);

									} else {
										// A single Mat4x4 is converted by GLc.wrapMat3 instead of
										// the manual copy.
										igl.glUniformMatrix3(l, 1, false, gLc.wrapMat3((Mat4x4) value));
									}
									break;

					case mat4:		if (value.getClass() == Mat4x4Array.class) {
										final Mat4x4Array array = (Mat4x4Array)value;
										final int length = array.length;
										// length << 4 is length * 16, and the whole raw array is
										// copied in one put.
										final FloatBuffer buffer = BufferPool.useFloatBuffer(length << 4);
										buffer.put(array.raw());
										((Buffer) buffer).rewind();
										igl.glUniformMatrix4(l, length, false, buffer);

									} else {
										igl.glUniformMatrix4(l, 1, false, gLc.wrapMat4((Mat4x4)value));
									}
									break;
				}
			}
		}
	}

	/**
	 * Samplers reach the default branch and throw because they have no float size here.
	 * LightMaterial counts as 6 groups of 4 floats, 24 in all.
	 */
	public final int sizeInFloats() {
		switch (this) {
			case Float:
			case Int: return 1;
			case vec2: return 2;
			case vec3: return 3;
			case vec4: return 4;
			case mat3: return 9;
			case mat4: return 16;
			case LightMaterial: return 6 * 4;
			default: throw new RuntimeException();
		}
	}

	@Override
	public final String toString() {
		// Float and Int map to the lower-case GLSL keywords, and every other type uses its
		// constant name unchanged.
		switch (this) {
			case Float: return "float";
			case Int: return "int";
			default: return name();
		}
	}
}

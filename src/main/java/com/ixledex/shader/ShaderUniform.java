/*
 * Holds one named GLSL uniform with its type, an optional array length and a value object created
 * to match the type, and tracks where the uniform lives in a program and whether its value
 * changed. Changing the name, type or array length calls invalidate, which marks the location
 * pending and the value dirty. resolveLocation then queries the location once per invalidation,
 * and send hands the uniform to its ShaderType for the GL upload. New values are copied into the
 * owned object rather than replacing it. The nested BuiltIn enum lists the engine's predefined
 * uniforms with their type, precision, default value and array length.
 */
package com.ixledex.shader;

import static com.ixledex.material.graph.compiler.Compiler.C_P;
import static com.ixledex.material.graph.compiler.Compiler.N_P;
import static com.ixledex.material.graph.compiler.Compiler.V_P;
import static com.ixledex.material.graph.compiler.Compiler.W_P;
import static com.ixledex.shader.ShaderPrecision.HIGHP;
import static com.ixledex.shader.ShaderPrecision.LOWP;
import static com.ixledex.shader.ShaderPrecision.MEDIUMP;
import static com.ixledex.shader.ShaderPrecision.NOP;
import static com.ixledex.shader.ShaderType.Float;
import static com.ixledex.shader.ShaderType.Int;
import static com.ixledex.shader.ShaderType.LightMaterial;
import static com.ixledex.shader.ShaderType.mat3;
import static com.ixledex.shader.ShaderType.mat4;
import static com.ixledex.shader.ShaderType.sampler2D;
import static com.ixledex.shader.ShaderType.samplerCube;
import static com.ixledex.shader.ShaderType.vec3;

import com.ixledex.IxleDex;
import com.ixledex.material.Map;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.IGL;
import com.ixledex.util.IValueCopy;

import java.util.Objects;

public final class ShaderUniform implements Cloneable, Comparable<ShaderUniform> {

	// -2 = not yet resolved, -1 = not found in the program
	int location;
	/**
	 * Raised on every value update, invalidation and location lookup.
	 */
	boolean dirty;
	/**
	 * Stays true until resolveLocation has queried a program after the last invalidate.
	 */
	private boolean locationPending;
	private String name;
	private ShaderType type;
	/**
	 * A value of 0 or less means a single value. Only the matrix types turn a positive length into
	 * an array value.
	 */
	private int arrayLength;
	/**
	 * Owned by this uniform and recreated only when the type or array length changes. setValue and
	 * updateValue copy into it.
	 */
	IValueCopy value;



	public ShaderUniform(final String name, final ShaderType type) {
		// An array length of -1 makes a non-array uniform.
		this(name, type, -1);
	}

	public ShaderUniform(final String name, final ShaderType type, final int arrayLength) {
		super();
		this.name = name;
		this.type = type;
		this.arrayLength = arrayLength;
		this.value = createValue(type, arrayLength);
		// Starts unresolved and dirty.
		invalidate();
	}

	private static final IValueCopy createValue(final ShaderType type, final int arrayLength) {
		final IValueCopy value;

		switch (type) {
			case Float:			value = new Percent(); 		break;
			case Int:			value = new Int();			break;
			case vec2:			value = new Vec2(); 		break;
			case vec3:			value = new Vec3(); 		break;
			case vec4:			value = new Vec4(); 		break;
			case mat3:
			// Both matrix types store 4x4 data, and mat3 uploads read the upper-left 3x3 from it.
			// An arrayLength of 4 yields a Mat4x4Array of four matrices, while -1 yields one
			// Mat4x4.
			case mat4:			value = arrayLength > 0 ?
								(IValueCopy) new Mat4x4Array(arrayLength) :
								(IValueCopy) new Mat4x4(); 	break;
			case LightMaterial: value = new LightMaterial(); break;

			case sampler2D:
			case sampler3D:
			// A sampler's value is its int texture unit number.
			case samplerCube:	value = new Int();			break;

			// Every current ShaderType constant has a case. A null type fails at the switch with a
			// NullPointerException before reaching this line.
			default:			throw new IllegalArgumentException();
		}

		return value;
	}

	/**
	 * Tests the classes in order, so Int is checked before Percent and a sampler's Int value maps
	 * to Int. Matrices always map to mat4, never mat3, and struct values or unknown classes give
	 * null.
	 */
	public static final ShaderType detectType(final IValueCopy value) {
		return value instanceof Int ? ShaderType.Int :
			value instanceof Percent ? ShaderType.Float :
			value instanceof Vec2 ? ShaderType.vec2 :
			value instanceof Vec3 ? ShaderType.vec3 :
			value instanceof Vec4 ? ShaderType.vec4 :
			value instanceof Mat4x4 ||
			value instanceof Mat4x4Array ? ShaderType.mat4 : null;
	}



	@Override
	public final int compareTo(final ShaderUniform other) {
		// Orders by name only, so two uniforms with the same name compare as equal even when their
		// types differ.
		return getName().compareTo(other.getName());
	}

	public final int getArrayLength() {
		return arrayLength;
	}

	public final String getName() {
		return name;
	}

	public final ShaderType getType() {
		return type;
	}

	public final IValueCopy getValue() {
		return value;
	}



	/**
	 * Also calls reset on a struct value, so its member state is invalidated along with this
	 * uniform.
	 */
	final void invalidate() {
		locationPending = true;
		dirty = true;
		location = -2;

		if (value instanceof ShaderStructValue) {
			((ShaderStructValue) value).reset();
		}
	}

	final void send(final IGL igl) {
		type.send(igl, this);
	}

	/**
	 * Does nothing until invalidate runs again, so repeated calls cost a single
	 * glGetUniformLocation. A -1 result is kept, and ShaderType.send then skips non-struct values.
	 */
	final void resolveLocation(final IGL igl, final int program) {
		if (locationPending) {
			location = igl.glGetUniformLocation(program, name);
			locationPending = false; dirty = true;

			// A struct value resolves its own locations from this uniform and the program.
			if (value instanceof ShaderStructValue) {
				((ShaderStructValue) value).syncLocation(igl, this, program);
			}
		}
	}

	public final void setArrayLength(final int arrayLength) {
		// A new length replaces the value object, so its previous contents are lost and must be
		// set again.
		if (this.arrayLength != arrayLength) {
			this.arrayLength = arrayLength;
			this.value = createValue(type, arrayLength);
			invalidate();
		}
	}

	public final void setName(final String name) {
		// Invalidates even when the name is unchanged, because the location is looked up by name.
		this.name = name;
		invalidate();
	}

	public final void setType(final ShaderType type) {
		if (this.type != type) {
			this.type = type;
			// A new type replaces the value object with a fresh one of the matching class.
			this.value = createValue(type, arrayLength);
			invalidate();
		}
	}

	public final void setValue(final IValueCopy value) {
		// Skips both the copy and the dirty flag when the new value equals the current one under
		// equals.
		if (!Objects.equals(this.value, value)) {
			updateValue(value);
		}
	}

	@Override
	public final String toString() {
		return getName();
	}

	public final void updateValue(final IValueCopy value) {
		// Copies into the owned value through set instead of storing the reference. Passing the
		// owned object itself skips the copy but still marks it dirty.
		if (this.value != value) {
			this.value.set(value);
		}

		dirty = true;
	}







	/**
	 * Each entry gives a type, a precision (null for the light structs), a default value (null for
	 * none) and an array length (-1 for a single value).
	 */
	public static enum BuiltIn {
		modelviewMatrix     (mat4, V_P, null, -1),
		projMatrix          (mat4, V_P, null, -1),
		modelviewProjMatrix (mat4, V_P, null, -1),
		normalMatrix        (mat3, N_P, null, -1),
		modelMatrix			(mat4, V_P, null, -1),
		lightingTwoSided    (Int,   LOWP, null, -1),

		t                   (Float, 	 MEDIUMP, null, -1),
		time 				(Float, 	 MEDIUMP, null, -1),

		projPlanes			(vec3, 	 HIGHP, null, -1),
		/**
		 * The only array entry, sized by IxleDex.MAX_NUM_HW_MATRICES.
		 */
		skinMatrices        (mat4, 	 V_P, null, IxleDex.MAX_NUM_HW_MATRICES),

		tbnOrientation		(Int,   	 LOWP, null, -1),

		targetWeight0       (Float, 	 W_P, null, -1),
		targetWeight1       (Float, 	 W_P, null, -1),
		targetWeight2       (Float, 	 W_P, null, -1),
		targetWeight3       (Float, 	 W_P, null, -1),

		materialAlpha       (Float, 	 C_P, new Percent(1f), -1),
		globalAmbient       (vec3,  	 C_P, new Vec3 (0f, 0f, 0f), -1),
		uniformColor        (vec3,  	 C_P, new Vec3 (1f, 1f, 1f), -1),

		lightMaterial0      (LightMaterial, null, null, -1),
		lightMaterial1      (LightMaterial, null, null, -1),
		lightMaterial2      (LightMaterial, null, null, -1),
		lightMaterial3      (LightMaterial, null, null, -1),

		/**
		 * Each sampler defaults to the ordinal of its Map.MapType as its texture unit, so each map
		 * type has a fixed unit.
		 */
		diffuseMap          (sampler2D,   NOP, new Int(Map.MapType.Diffuse.ordinal()), -1),
		diffuse2Map         (sampler2D,   NOP, new Int(Map.MapType.Diffuse2.ordinal()), -1),
		normalMap           (sampler2D,   NOP, new Int(Map.MapType.Normal.ordinal()), -1),
		heightMap           (sampler2D,   NOP, new Int(Map.MapType.Height.ordinal()), -1),
		opacityMap          (sampler2D,   NOP, new Int(Map.MapType.Opacity.ordinal()), -1),

		reflectMap          (sampler2D,   NOP, new Int(Map.MapType.Reflect.ordinal()), -1),
		/**
		 * Shares the Reflect unit with reflectMap, and refractCubemap likewise shares the Refract
		 * unit with refractMap.
		 */
		reflectCubemap      (samplerCube, NOP, new Int(Map.MapType.Reflect.ordinal()), -1),
		refractMap          (sampler2D,   NOP, new Int(Map.MapType.Refract.ordinal()), -1),
		refractCubemap      (samplerCube, NOP, new Int(Map.MapType.Refract.ordinal()), -1),

		specularMap         (sampler2D,   NOP, new Int(Map.MapType.Specular.ordinal()), -1),
		emissionMap         (sampler2D,   NOP, new Int(Map.MapType.Emission.ordinal()), -1),
		lightmapMap         (sampler2D,   NOP, new Int(Map.MapType.Lightmap.ordinal()), -1);

		public final ShaderType type;
		public final ShaderPrecision precision;
		final IValueCopy defaultValue;
		public final int arrayLength;

		private BuiltIn(final ShaderType type, final ShaderPrecision precision, final IValueCopy defaultValue, final int arrayLength) {
			this.type = type;
			this.precision = precision;
			this.defaultValue = defaultValue;
			this.arrayLength = arrayLength;
		}



		/**
		 * Matches the four entries in lightMaterials.
		 */
		public static final int MAX_NUM_LIGHTS = 4;

		private static final BuiltIn[] lightMaterials = {
			lightMaterial0,
			lightMaterial1,
			lightMaterial2,
			lightMaterial3
		};

		/**
		 * i must be 0 to 3. Any other index throws ArrayIndexOutOfBoundsException.
		 */
		public static final BuiltIn lightMaterial(final int i) {
			return lightMaterials[i];
		}
	}
}

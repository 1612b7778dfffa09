/*
 * Holds the GLSL uniform declarations for each of four lights as enum constants, each built once
 * when the class loads. buildStructCode prefixes every member with "lightMaterialN_", so light 2
 * yields names such as lightMaterial2_diffuse, and mixes the compiler's two precision constants
 * with low precision for the scalar factors.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;

public enum BuiltInStruct {
	lightMaterial0(buildStructCode(0)),
	lightMaterial1(buildStructCode(1)),
	lightMaterial2(buildStructCode(2)),
	lightMaterial3(buildStructCode(3));
	private static final String buildStructCode(int numLight) {
		String prefix = " lightMaterial" + numLight + "_";
		return 
			"uniform " + Compiler.C_P + " vec3" + prefix + "ambient;\n" +
			"uniform " + Compiler.C_P + " vec3" + prefix + "diffuse;\n" +
			"uniform " + Compiler.C_P + " vec3" + prefix + "specular;\n" +
			"uniform " + ShaderPrecision.LOWP + " float" + prefix + "shininess;\n" +
			"uniform " + Compiler.V_P + " vec4" + prefix + "position;\n" +
			"uniform " + Compiler.V_P + " vec3" + prefix + "spotDirection;\n" +
			"uniform " + ShaderPrecision.LOWP + " float" + prefix + "spotExponent;\n" +
			"uniform " + ShaderPrecision.LOWP + " float" + prefix + "spot;\n" +
			"uniform " + ShaderPrecision.LOWP + " float" + prefix + "spotCosCutoff;\n" +
			"uniform " + ShaderPrecision.LOWP + " vec3" + prefix + "attenuation;\n";
	}
	public final static BuiltInStruct lightMaterialStruct(int numLight)
	{
		// Maps a light index to its constant; any index outside 0 to 3 throws, so callers must use
		// at most four lights.
		switch(numLight) {
			case 0:
				return lightMaterial0;
			case 1:
				return lightMaterial1;
			case 2:
				return lightMaterial2;
			case 3:
				return lightMaterial3;
			default:
				throw new IllegalStateException();
		}
	}
	public final String structCode;
	private BuiltInStruct(String structCode) {
		this.structCode = structCode;
	}
}

/*
 * Uniform declaration for a generated shader: code puts the uniform keyword before the text
 * TypedInput's toString gives, ignoring both the GLSL version and the stage.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public final class Uniform extends TypedInput
{
	/**
	 * Uniform declared as the built-in one of the same name.
	 */
	public Uniform(ShaderUniform.BuiltIn builtIn)
	{
		// A built-in is declared with no define conditional.
		this(builtIn.type, builtIn.precision, builtIn.arrayLength, builtIn.name(), null);
	}
	public Uniform(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional)
	{
		super(type, precision, length, name, defineConditional);
	}
	@Override
	public final String code(int majorVersion, ShaderScope scope)
	{
		return "uniform " + super.toString();
	}
}

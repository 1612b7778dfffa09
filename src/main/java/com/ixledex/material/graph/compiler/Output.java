package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * Value a stage writes out. Names starting with gl_ are GLSL built-ins and are never declared;
 * the others are user outputs of GLSL 130 and later.
 */
public final class Output extends TypedInput
{
	public Output(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional)
	{
		super(type, precision, length, name, defineConditional);
	}
	@Override
	public final String code(int majorVersion, ShaderScope scope)
	{
		return "out " + super.toString();
	}
}

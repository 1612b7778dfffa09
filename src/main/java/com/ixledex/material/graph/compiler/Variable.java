package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * Local GLSL variable of a shader's main function. It prints as its name, so it can be written
 * straight into code.
 */
public final class Variable
{
	public final String name;
	public final ShaderType type;
	public final ShaderPrecision precision;
	public Variable(String name, ShaderType type, ShaderPrecision precision)
	{
		this.name = name;
		this.type = type;
		this.precision = precision;
	}
	/**
	 * Declaration without the terminating semicolon, e.g. "HIGHP vec4 l3", to be followed by an
	 * assignment.
	 */
	public final String declaration()
	{
		return precision + " " + type + " " + name;
	}
	@Override
	public final String toString()
	{
		return name;
	}
}

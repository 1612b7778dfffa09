package com.ixledex.material.graph.nodes;

import com.ixledex.shader.ShaderUniform;

/**
 * A {@link BuiltInUniform} given its uniform at construction.
 */
public class CustomUniform extends BuiltInUniform
{
	public CustomUniform()
	{
	}
	public CustomUniform(ShaderUniform.BuiltIn uniform)
	{
		setBuiltIn(uniform);
	}
}

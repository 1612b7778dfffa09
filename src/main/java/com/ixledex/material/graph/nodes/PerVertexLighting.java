package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;

/**
 * Lighting of one light per vertex, with the vertex normal in eye space; fragment code reads the
 * interpolated color.
 */
public class PerVertexLighting extends LightingNode
{
	public PerVertexLighting()
	{
		setInputs(new GraphInput[0]);
	}
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Vertex;
	}
	@Override
	final void readInputs(Compiler c, CodeBlock code)
	{
		code.dependsOn(c, c.nMvVert);
	}
	@Override
	final String normal(Compiler c)
	{
		return c.getVariable(c.nMvVert).name;
	}
	public final boolean isDiffuse()
	{
		return diffuse;
	}
	public final boolean isSpecular()
	{
		return specular;
	}
	public final void setDiffuse(boolean diffuse)
	{
		this.diffuse = diffuse;
	}
	public final void setSpecular(boolean specular)
	{
		this.specular = specular;
	}
}

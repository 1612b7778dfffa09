/*
 * Per-pixel lighting node that feeds its inputs to the lighting code of LightingNode through three
 * hooks: readInputs registers the variables the code will read, and normal and specularFactor
 * return their names, checking the types at that point.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Lighting of one light per pixel, with the vec3 normal of input 0 in the compiler's lighting
 * space and an optional float of input 1 (a specular map) scaling the specular term.
 */
public class PerPixelLighting extends LightingNode
{
	public PerPixelLighting()
	{
		setInputs(new GraphInput[] { new GraphInput("normal"), new GraphInput("specular") });
	}
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Fragment;
	}
	@Override
	final void readInputs(Compiler c, CodeBlock code)
	{
		code.variables.add(c.getInputVariableName(this, 0, false));
		// Input 1 is optional (the true flag); an unconnected input gives null and nothing is
		// registered.
		String specularMap = c.getInputVariableName(this, 1, true);
		if(specularMap != null)
			code.variables.add(specularMap);
	}
	@Override
	final String normal(Compiler c)
	{
		Variable normal = c.getInputVariable(this, 0, false);
		if(normal.type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		return normal.name;
	}
	@Override
	final String specularFactor(Compiler c)
	{
		Variable specularMap = c.getInputVariable(this, 1, true);
		// A connected input of any type but float throws; an unconnected one is no error and null
		// is returned.
		if(specularMap != null && specularMap.type != ShaderType.Float)
			throw new WrongInputTypeException(this, 1);
		return specularMap == null ? null : specularMap.name;
	}
	/**
	 * The diffuse and specular switches are inherited fields; these accessors make them public.
	 */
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

package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;

/**
 * Cel-shaded lighting of one light per pixel: the diffuse term in four flat bands, no specular
 * term. The vec3 normal of input 0 is in the compiler's lighting space.
 */
public class ToonLighting extends LightingNode
{
	public ToonLighting()
	{
		setInputs(new GraphInput[] { new GraphInput("normal") });
		specular = false;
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
	final String diffuseFactor()
	{
		return "ceil(NdotL * 4.0) / 4.0";
	}
}

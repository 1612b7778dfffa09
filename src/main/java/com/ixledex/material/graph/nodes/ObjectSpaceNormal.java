/*
 * Decodes an object-space normal map sample into a unit eye-space normal. getBlock only records
 * what the statement will need: the input variable, the normalMatrix uniform and the declared
 * output; getCode later checks the input and writes the single assignment.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * Eye-space normal from an object-space normal map sample (input 0, a vec3 in 0 to 1), turned by
 * the normal matrix.
 */
public class ObjectSpaceNormal extends GraphNode implements LazyCode
{
	public ObjectSpaceNormal()
	{
		super("normal");
		setInputs(new GraphInput[] { new GraphInput("normalMap") });
	}
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Both;
	}
	@Override
	public ShaderScope getBestScope()
	{
		return ShaderScope.Fragment;
	}
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope)
	{
		CodeBlock code = new CodeBlock(this);
		code.variables.add(c.getInputVariableName(this, 0, false));
		// The uniform is keyed by the built-in's name with no value; getCode refers to the same
		// built-in, so both must change together.
		code.uniforms.put(ShaderUniform.BuiltIn.normalMatrix.name(), null);
		code.declarations.add(c.getOutputVariableName(this));
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope)
	{
		Variable sample = c.getInputVariable(this, 0, false);
		if(sample.type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.N_P);
		// Each channel goes from 0..1 to -1..1 before the matrix, so a sample of (0.5, 0.5, 1.0)
		// becomes (0, 0, 1); normalize restores unit length after the matrix product.
		return "\t" + out.declaration() + " = normalize(" + ShaderUniform.BuiltIn.normalMatrix + " * (" + sample + " * 2.0 - 1.0));\n";
	}
}

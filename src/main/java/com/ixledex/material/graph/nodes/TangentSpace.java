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

/**
 * Tangent-space normal from a normal map sample (input 0, a vec3 in 0 to 1). Its vertex part pulls
 * in the tangent basis, which turns the compiler's view, light and normal vectors into tangent
 * space, so lighting reads them in the space of this normal.
 */
public class TangentSpace extends GraphNode implements LazyCode
{
	public TangentSpace()
	{
		super("normal");
		setInputs(new GraphInput[] { new GraphInput("normalMap") });
	}
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Fragment;
	}
	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope)
	{
		Block block = new Block();
		block.vertex = new CodeBlock("");
		block.vertex.dependsOn(c, c.tbn);
		CodeBlock code = new CodeBlock(this);
		code.variables.add(c.getInputVariableName(this, 0, false));
		code.declarations.add(c.getOutputVariableName(this));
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
		return "\t" + out.declaration() + " = normalize(" + sample + " * 2.0 - 1.0);\n";
	}
}

package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;

/**
 * Tangent basis in eye space, a mat3 whose columns are the tangent, bitangent and normal: it
 * takes a tangent-space vector to eye space. Built per vertex from the tangent attribute.
 */
public class TbnMatrix extends GraphNode
{
	public TbnMatrix()
	{
		super("tbn");
		setInputs(new GraphInput[0]);
	}
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Vertex;
	}
	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope)
	{
		Block source = c.tbn;
		Variable in = c.getVariable(source);
		Variable out = c.getOrCreateOutputVariable(this, in.type, in.precision);
		CodeBlock code = new CodeBlock("\t" + out.declaration() + " = " + in + ";\n");
		code.dependsOn(c, source);
		code.declarations.add(out.name);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
}

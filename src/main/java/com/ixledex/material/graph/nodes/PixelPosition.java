package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;

/**
 * Position of the surface relative to the eye, the view vector: in eye space, or in tangent space
 * when the graph uses tangent space.
 */
public class PixelPosition extends GraphNode
{
	public PixelPosition()
	{
		super("position");
		setInputs(new GraphInput[0]);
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
		Block source = scope == ShaderScope.Vertex ? c.vEyeMvVert : c.vEyeFrag;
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

/*
 * Reads the vertex color attribute into this node's output, built at once rather than lazily. In
 * the vertex stage the attribute is read directly; in the fragment stage getBlock also fills
 * block.vertex, which writes the attribute into a varying that the fragment code then reads.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.Varying;
import com.ixledex.shader.ShaderIn;

/**
 * Color of the vertex (the color attribute), interpolated per pixel.
 */
public class VertexPixelColor extends GraphNode
{
	public VertexPixelColor()
	{
		super("color");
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
		// Type and precision of the output follow the color attribute in either stage.
		Variable out = c.getOrCreateOutputVariable(this, ShaderIn.color.type, ShaderIn.color.precision);
		Block block = new Block();
		CodeBlock code;
		if(scope == ShaderScope.Vertex)
		{
			code = new CodeBlock("\t" + out.declaration() + " = " + ShaderIn.color + ";\n");
			code.attributes.put(ShaderIn.color.name(), null);
		}
		else
		{
			// The vertex part registers both the attribute and the varying, and the fragment part
			// registers the varying as a variable it reads.
			Varying varying = c.getVarying(ShaderIn.color, ShaderIn.color.type, ShaderIn.color.precision, -1);
			block.vertex = new CodeBlock("\t" + varying.name + " = " + ShaderIn.color + ";\n");
			block.vertex.attributes.put(ShaderIn.color.name(), null);
			block.vertex.varyings.add(varying.name);
			code = new CodeBlock("\t" + out.declaration() + " = " + varying.name + ";\n");
			code.variables.add(varying.name);
		}
		code.declarations.add(out.name);
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
}

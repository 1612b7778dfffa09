/*
 * Float constant node with no inputs: getBlock writes the declaration and assignment right away,
 * at medium precision, into a block for whichever scope it is asked for, since both scope methods
 * give Both.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A float constant, written in the stage of the node that reads it.
 */
public class ConstantFloat extends GraphNode
{
	/**
	 * Java's default makes a node built with no argument hold 0.0, written as "0.0".
	 */
	private float value;
	public ConstantFloat()
	{
		super("value");
		setInputs(new GraphInput[0]);
	}
	public ConstantFloat(float value)
	{
		this();
		// Set after this(), so the node already has its empty input list.
		this.value = value;
	}
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Both;
	}
	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope)
	{
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.Float, ShaderPrecision.MEDIUMP);
		// Float.toString always gives a decimal point or an exponent, both GLSL float literals.
		CodeBlock code = new CodeBlock("\t" + out.declaration() + " = " + value + ";\n");
		// Names the output as declared by this block.
		code.declarations.add(out.name);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	public final float getValue()
	{
		return value;
	}
	public final void setValue(float value)
	{
		this.value = value;
	}
}

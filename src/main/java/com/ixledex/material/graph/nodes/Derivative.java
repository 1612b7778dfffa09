/*
 * Derivative node: getBlock checks the axis, asks for the standard derivatives extension and
 * records the input and output names, and getCode, run later through LazyCode, checks the input
 * type and writes dFdx or dFdy. Fragment is its only scope, as GLSL has these functions only in
 * fragment shaders.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;

/**
 * Screen-space derivative of input 0 along x (axis 0, the default) or y (axis 1). GL ES 2 needs
 * the standard derivatives extension, enabled where the driver has it.
 */
public class Derivative extends GraphNode implements LazyCode
{
	/**
	 * 0 by default, so a new node takes the x derivative.
	 */
	private int axis;
	public Derivative()
	{
		super("derivative");
		setInputs(new GraphInput[] { new GraphInput("value") });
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
		// Checked here, before any code is written, so values other than 0 and 1 throw before
		// getCode runs.
		if(axis != 0 && axis != 1)
			throw new WrongFieldValueException(this, "axis");
		CodeBlock code = new CodeBlock(this);
		code.extensions.add("GL_OES_standard_derivatives");
		code.variables.add(c.getInputVariableName(this, 0, false));
		code.declarations.add(c.getOutputVariableName(this));
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope)
	{
		Variable value = c.getInputVariable(this, 0, false);
		if(!c.isGenType(value))
			throw new WrongInputTypeException(this, 0);
		// The result has the input's type and precision, as dFdx and dFdy return their argument's
		// type.
		Variable out = c.getOrCreateOutputVariable(this, value.type, value.precision);
		// Axis 1 with input v writes the output set to "dFdy(v)".
		return "\t" + out.declaration() + " = " + (axis == 0 ? "dFdx(" : "dFdy(") + value + ");\n";
	}
	public final int getAxis()
	{
		return axis;
	}
	public final void setAxis(int axis)
	{
		this.axis = axis;
	}
}

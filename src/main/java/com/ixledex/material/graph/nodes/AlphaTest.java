/*
 * Alpha-test node: getBlock only records the names of both inputs and of the output, and getCode,
 * called later through LazyCode, checks the inputs' types and writes the discard and the copy.
 * Both scope methods give Fragment, as GLSL allows discard only in fragment shaders.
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

/**
 * Passes the color of input 0 on, and discards the pixel where the float alpha of input 1 is
 * below one half, the alpha test that GL ES 2 has no fixed state for.
 */
public class AlphaTest extends GraphNode implements LazyCode
{
	public AlphaTest()
	{
		super("color");
		setInputs(new GraphInput[] { new GraphInput("color"), new GraphInput("alpha") });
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
		CodeBlock code = new CodeBlock(this);
		code.variables.add(c.getInputVariableName(this, 0, false));
		code.variables.add(c.getInputVariableName(this, 1, false));
		code.declarations.add(c.getOutputVariableName(this));
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope)
	{
		Variable color = c.getInputVariable(this, 0, false);
		if(!c.isGenType(color))
			throw new WrongInputTypeException(this, 0);
		Variable alpha = c.getInputVariable(this, 1, false);
		// A vector alpha is refused, not reduced to one component.
		if(alpha.type != ShaderType.Float)
			throw new WrongInputTypeException(this, 1);
		Variable out = c.getOrCreateOutputVariable(this, color.type, color.precision);
		// With float alpha a and vec4 color c this writes "if(a < 0.5) discard;" and then the
		// output, declared as a vec4 of c's precision, set to c; an alpha of exactly 0.5 is kept.
		return "\tif(" + alpha + " < 0.5)\n\t\tdiscard;\n\t" + out.declaration() + " = " + color + ";\n";
	}
}

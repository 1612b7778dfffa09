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
 * Coverage of a signed-distance texture (fonts): input 0 is the float distance, 0.5 on the edge;
 * input 1 the texture coordinates it was read at. The edge is smoothed over about one pixel,
 * measured with the derivatives of the coordinates, or over a fixed band when simplified (no
 * derivatives extension needed).
 */
public class SignedDistance extends GraphNode implements LazyCode
{
	private boolean simplified;
	public SignedDistance()
	{
		super("coverage");
		setInputs(new GraphInput[] { new GraphInput("distance"), new GraphInput("uv") });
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
		if(!simplified)
			code.extensions.add("GL_OES_standard_derivatives");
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
		Variable distance = c.getInputVariable(this, 0, false);
		if(distance.type != ShaderType.Float)
			throw new WrongInputTypeException(this, 0);
		Variable uv = c.getInputVariable(this, 1, false);
		if(!c.isGenType(uv))
			throw new WrongInputTypeException(this, 1);
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.Float, distance.precision);
		final String width = simplified ? "0.1" : "length(fwidth(" + uv + ")) * 16.0";
		return "\t" + out.declaration() + " = smoothstep(0.5 - " + width + ", 0.5 + " + width + ", " + distance + ");\n";
	}
	public final boolean isSimplified()
	{
		return simplified;
	}
	public final void setSimplified(boolean simplified)
	{
		this.simplified = simplified;
	}
}

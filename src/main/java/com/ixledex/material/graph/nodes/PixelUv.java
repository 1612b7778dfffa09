/*
 * Copies the first texture coordinate set into this node's output. getBlock chooses the source by
 * stage and component count and builds the copy statement at once, while getResultScope keeps the
 * three-component form out of the vertex stage.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderType;

/**
 * Texture coordinates of the first set: a vec2, or with three components the vec3 coordinates of
 * a cube map (read from the same attribute). Best computed per pixel; the vec3 form exists only in
 * the fragment shader.
 */
public class PixelUv extends GraphNode
{
	/**
	 * Only 2 and 3 are valid; the setter accepts anything and getBlock throws
	 * WrongFieldValueException for other values.
	 */
	private int numComponents = 2;
	public PixelUv()
	{
		super("uv");
		setInputs(new GraphInput[0]);
	}
	@Override
	public ShaderScope getResultScope()
	{
		return numComponents == 3 ? ShaderScope.Fragment : ShaderScope.Both;
	}
	@Override
	public ShaderScope getBestScope()
	{
		return ShaderScope.Fragment;
	}
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope)
	{
		if(numComponents != 2 && numComponents != 3)
			throw new WrongFieldValueException(this, "numComponents");
		CodeBlock code;
		Variable out;
		// In the vertex stage, two components read the compiler's uvVar directly and only register
		// it as a used variable.
		if(scope == ShaderScope.Vertex && numComponents == 2)
		{
			out = c.getOrCreateOutputVariable(this, ShaderType.vec2, c.uvVar.precision);
			code = new CodeBlock("\t" + out.declaration() + " = " + c.uvVar + ";\n");
			code.variables.add(c.uvVar.name);
		}
		else
		{
			// Elsewhere the uv or uv3 block supplies the value, its variable gives the output's
			// type and precision, and the block is made a dependency of the copy.
			Block uv = numComponents == 3 ? c.uv3 : c.uv;
			Variable in = c.getVariable(uv);
			out = c.getOrCreateOutputVariable(this, in.type, in.precision);
			code = new CodeBlock("\t" + out.declaration() + " = " + in + ";\n");
			code.dependsOn(c, uv);
		}
		code.declarations.add(out.name);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	public final int getNumComponents()
	{
		return numComponents;
	}
	public final void setNumComponents(int numComponents)
	{
		this.numComponents = numComponents;
	}
}

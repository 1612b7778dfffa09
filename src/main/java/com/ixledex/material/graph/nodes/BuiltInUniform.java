/*
 * Node that copies the chosen built-in uniform into a local variable; since it has no inputs,
 * getBlock writes the code at once and lists the uniform by name in the block.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.shader.ShaderUniform;

/**
 * Value of a built-in uniform, such as the material alpha or the uniform color. Samplers, arrays
 * and the light structs can't be copied into a variable and are refused.
 * @see CustomUniform
 */
public class BuiltInUniform extends GraphNode
{
	/**
	 * Null until setBuiltIn is called; getBlock then throws a WrongFieldValueException.
	 */
	private ShaderUniform.BuiltIn uniform;
	public BuiltInUniform()
	{
		super("value");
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
		return getResultScope();
	}
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope)
	{
		// Only non-struct, non-sampler, non-array uniforms pass; an arrayLength of -1 marks one
		// that isn't an array.
		if(uniform == null || uniform.type.isStruct() || uniform.type.isTextureUnit() || uniform.arrayLength != -1)
			throw new WrongFieldValueException(this, "uniform");
		Variable out = c.getOrCreateOutputVariable(this, uniform.type, uniform.precision);
		CodeBlock code = new CodeBlock("\t" + out.declaration() + " = " + uniform + ";\n");
		// Keyed by the uniform's name with a null value, the same name the Uniform constructor for
		// built-ins declares.
		code.uniforms.put(uniform.name(), null);
		code.declarations.add(out.name);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	public final ShaderUniform.BuiltIn getBuiltIn()
	{
		return uniform;
	}
	public final void setBuiltIn(ShaderUniform.BuiltIn uniform)
	{
		this.uniform = uniform;
	}
}

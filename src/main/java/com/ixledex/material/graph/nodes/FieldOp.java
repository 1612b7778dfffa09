/*
 * Node that changes some components of a copy of input 0: getBlock records the input and output
 * names, and getCode, run later through LazyCode, checks the vector, the swizzle and the value,
 * then writes the copy and a compound assignment on the swizzle with the stored operator.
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
 * The vector of input 0 with only some of its components, named as a swizzle such as "a" or
 * "xy", combined with input 1 (a float, or a vector as wide as the fields).
 */
public class FieldOp extends GraphNode implements LazyCode
{
	private String operator;
	private String fields = "";
	public FieldOp()
	{
		super(null);
		setInputs(new GraphInput[] { new GraphInput("vector"), new GraphInput("value") });
	}
	private FieldOp(String operator, GraphNode vector, GraphNode value)
	{
		this();
		this.operator = operator;
		connect(0, vector);
		connect(1, value);
	}
	/**
	 * vector.fields *= value
	 */
	public static final FieldOp multiply(GraphNode vector, GraphNode value)
	{
		// The returned node's fields are still empty; setFields names the components to scale.
		return new FieldOp("*", vector, value);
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
		CodeBlock code = new CodeBlock(this);
		code.variables.add(c.getInputVariableName(this, 0, false));
		code.variables.add(c.getInputVariableName(this, 1, false));
		code.declarations.add(c.getOutputVariableName(this));
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	/**
	 * A swizzle written to may name each component once, and only components the vector has.
	 */
	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope)
	{
		Variable vector = c.getInputVariable(this, 0, false);
		// The vector must have at least two components, so a single-component input is refused.
		if(!c.isGenType(vector) || vector.type.sizeInFloats() < 2)
			throw new WrongInputTypeException(this, 0);
		boolean valid = FieldGetter.isFieldsValid(fields);
		// indexOf == i rejects a repeated letter ("xx" fails at i 1, as 'x' is first found at 0),
		// and the position in "xyzwrgbastpq" modulo 4 is the component index, so 'b' (position 6,
		// index 2) needs a vector of three or more components.
		for(int i = 0; valid && i < fields.length(); i++)
			valid = fields.indexOf(fields.charAt(i)) == i && "xyzwrgbastpq".indexOf(fields.charAt(i)) % 4 < vector.type.sizeInFloats();
		if(!valid)
			throw new WrongFieldValueException(this, "fields");
		Variable value = c.getInputVariable(this, 1, false);
		// The value is either a single component, applied to each named component, or exactly the
		// type of the swizzle.
		if(!c.isGenType(value) || (value.type.sizeInFloats() != 1 && value.type != FieldGetter.getFieldsType(fields)))
			throw new WrongInputTypeException(this, 1);
		Variable out = c.getOrCreateOutputVariable(this, vector.type, vector.precision);
		// With vector v, fields "xy", operator "*" and value s, this writes the output declared
		// and set to v, then "<output>.xy *= s"; the copy leaves v itself unchanged.
		return "\t" + out.declaration() + " = " + vector + ";\n\t" + out + "." + fields + " " + operator + "= " + value + ";\n";
	}
	public final String getFields()
	{
		return fields;
	}
	public final String getOperator()
	{
		return operator;
	}
	public final void setFields(String fields)
	{
		this.fields = fields;
	}
	/**
	 * The GLSL operator, such as "*".
	 */
	public final void setOperator(String operator)
	{
		this.operator = operator;
	}
}

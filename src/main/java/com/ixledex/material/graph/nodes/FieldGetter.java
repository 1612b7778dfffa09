/*
 * Reads selected components (such as "xy" or "rgb") from a vector input. The static helpers
 * validate a field string and map its length to a result type. getBlock records the input and
 * output names, and getCode, run later, checks the input and fields before emitting either a
 * swizzle or a type constructor. setFields stores any value, so the string is only validated
 * during code generation.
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
import com.ixledex.shader.ShaderType;

public class FieldGetter extends GraphNode implements LazyCode {
	/**
	 * Returns true when every character of sample occurs in set, and also for an empty sample; it
	 * is a character-by-character membership test.
	 */
	private static final boolean allCharsIn(String sample, String set) {
		for (int i = 0; i < sample.length(); i++) {
			if (!set.contains(Character.toString(sample.charAt(i))))
				return false;
		}
		return true;
	};

	/**
	 * Lengths 1 to 4 map to Float, vec2, vec3 and vec4; any other length yields null, so callers
	 * validate with isFieldsValid first.
	 */
	protected static final ShaderType getFieldsType(String fields) {
		switch (fields.length()) {
		case 1:
			return ShaderType.Float;
		case 2:
			return ShaderType.vec2;
		case 3:
			return ShaderType.vec3;
		case 4:
			return ShaderType.vec4;
		default:
			return null;
		}
	}

	/**
	 * Accepts 1 to 4 characters drawn from a single naming set. Repeats such as "xx" pass, while
	 * mixing sets, as in "xg", fails all three checks.
	 */
	protected static final boolean isFieldsValid(String fields) {
		if (fields == null || fields.length() == 0 || fields.length() > 4)
			return false;
		if (allCharsIn(fields, "xyzw") || allCharsIn(fields, "rgba")
				|| allCharsIn(fields, "stpq"))
			return true;
		return false;
	}

	private String fields;

	public FieldGetter() {
		super(null);
		this.setInputs(new GraphInput[] { new GraphInput("vector") });
		// The empty default is invalid, so getCode throws until setFields supplies a valid string.
		this.fields = "";
	}

	public FieldGetter(GraphNode vector, String fields) {
		this();
		this.setFields(fields);
		this.connect(0, vector);
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Both;
	}

	@Override
	public ShaderScope getBestScope() {
		return this.getResultScope();
	}

	@Override
	public final Block getBlock(Compiler c, ShaderScope scope) {
		String left = c.getInputVariableName(this, 0, false);
		String out = c.getOutputVariableName(this);
		CodeBlock code;

		code = new CodeBlock(this);
		code.variables.add(left);
		code.declarations.add(out);
		Block result = new Block();
		Compiler.assignCodeWithScope(this, result, code, scope);
		return result;
	}

	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope) {
		Variable vector = c.getInputVariable(this, 0, false);
		// A Float input is rejected because a scalar has no components to select.
		if (!c.isGenType(vector) || vector.type == ShaderType.Float)
			throw new WrongInputTypeException(this, 0);
		if (!FieldGetter.isFieldsValid(this.fields))
			throw new WrongFieldValueException(this, "fields");
		Variable res = c.getOrCreateOutputVariable(this,
				FieldGetter.getFieldsType(this.fields), vector.precision);
		// When fields is a leading prefix of a set in order, for example "xy" or "rgb", the
		// selection is just the leading components, and a constructor such as vec2(v) is emitted.
		// Any other selection, for example "yx" or "zw", is written as a swizzle v.yx.
		if (!"xyzw".startsWith(this.fields) && !"rgba".startsWith(this.fields)
				&& !"stpq".startsWith(this.fields))
			return "\t" + res.declaration() + " = " + vector + "." + this.fields
					+ ";\n";
		return "\t" + res.declaration() + " = " + res.type + "(" + vector
				+ ");\n";
	}

	public final String getFields() {
		return this.fields;
	}

	public final void setFields(String fields) {
		this.fields = fields;
	}
}

/*
 * Base for a named, typed shader symbol with a precision, an array length and an optional
 * preprocessor condition; subclasses supply code, which prefixes toString's declaration text with
 * a stage-specific keyword. Sorting puts unconditional symbols first and groups the rest by
 * condition, while equality and hashing ignore the condition.
 */
package com.ixledex.material.graph.compiler;

import java.util.Objects;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

public abstract class TypedInput implements Comparable {
	public final ShaderType type;
	public final ShaderPrecision precision;
	/**
	 * -1 marks a non-array symbol; any other value is written out as the array size.
	 */
	public final int length;
	public final String name;
	public String defineConditional;
	public TypedInput(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional) {
		this.type = type;
		this.precision = precision;
		this.length = length;
		this.name = name;
		this.defineConditional = defineConditional;
	}
	public abstract String code(@SuppressWarnings("hiding") int majorVersion, @SuppressWarnings("hiding") ShaderScope scope);
	public int compareTo(TypedInput other) {
		// Example: a symbol with no condition sorts before one under condition X, and two symbols
		// under the same condition are ordered by name.
		if(this.defineConditional != null && other.defineConditional != null) {
			int compare = this.defineConditional.compareTo(other.defineConditional);
			if(compare == 0)
				return this.name.compareTo(other.name);
			else
				return compare;
		}
		if(this.defineConditional == null && other.defineConditional != null)
			return -1;
		if(this.defineConditional != null && other.defineConditional == null)
			return 1;
		else
			return this.name.compareTo(other.name);
	}
	@Override
	public int compareTo(Object other)
	{
		return compareTo((TypedInput)other);
	}
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null || getClass() != other.getClass())
			return false;
		TypedInput that = (TypedInput)other;
		return that.type == this.type && that.precision == this.precision && that.length == this.length && that.name.equals(this.name);
	}
	@Override
	public int hashCode() {
		return Objects.hash(this.type, this.precision, this.length, this.name);
	}
	public final int getArrayLengthMultiplier() {
		// Gives the element count, counting a non-array symbol as one, so length 4 gives 4 and -1
		// gives 1.
		return this.length == -1 ? 1 : this.length;
	}
	public boolean isValid()
	{
		return name != null && type != null;
	}
	@Override
	public String toString() {
		// Precision and type print through their own toString; length 2 ends the name with "[2];",
		// while -1 ends it with ";" alone.
		return ((Object)precision) + " " + ((Object)type) + " " + this.name + (this.length == -1 ? ";" : "[" + this.length + "];");
	}
}

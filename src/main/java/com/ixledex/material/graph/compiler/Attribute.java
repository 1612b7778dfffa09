/*
 * Writes a vertex attribute declaration: version 130 and above gives "in ", lower versions give
 * "attribute ", followed by TypedInput's declaration text; the scope argument is ignored.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

@SuppressWarnings("all")
public final class Attribute extends TypedInput {
	public Attribute(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional) {
		super(type, precision, length, name, defineConditional);
	}
	@Override
	public final String code(int majorVersion, ShaderScope scope) {
		return majorVersion >= 130 ? "in " + super.toString() : "attribute " + super.toString() ;
	}
}

/*
 * Declares a value passed from the vertex to the fragment stage: from version 130 it is "out" in
 * the vertex shader and "in" in the fragment shader, and older versions use "varying" in both.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

@SuppressWarnings("all")
public final class Varying extends TypedInput {
	public Varying(ShaderType type, ShaderPrecision precision, int length, String name, String defineConditional) {
		super(type, precision, length, name, defineConditional);
	}
	@Override
	public final String code(int majorVersion, ShaderScope scope) {
		if(majorVersion >= 130) {
			switch(scope) {
				case Fragment:
					return "in " + super.toString();
				case Vertex:
					return "out " + super.toString();
				// For version 130 and above, Both or None has no keyword and throws.
				default:
					throw new RuntimeException();
			}
		}
		else
			return "varying " + super.toString();
	}
}

/*
 * Lists the shader stages a symbol can live in and combines them like sets, with Both as the full
 * set and None as the empty one.
 */
package com.ixledex.material.graph.compiler;

/**
 * Shader symbol scope.
 */
public enum ShaderScope {
	/**
	 * Vertex shader scope.
	 */
	Vertex,
	/**
	 * Fragment shader scope.
	 */
	Fragment,
	/**
	 * Common to vertex and fragment shaders.
	 */
	Both,
	/**
	 * No shader scope.
	 */
	None;
	public final ShaderScope higherScope(ShaderScope other) {
		if((this != Vertex && this != Fragment) || (other != Vertex && other != Fragment))
			throw new IllegalArgumentException();
		// Only Vertex and Fragment are accepted; the result is Fragment whenever either side is
		// Fragment, so Vertex.higherScope(Fragment) gives Fragment.
		return (this != Fragment && other != Fragment) ? Vertex : Fragment;
	}
	public final ShaderScope intersection(ShaderScope b)
	{
		// Set intersection: Both leaves the other operand unchanged and None absorbs, so Fragment
		// with Both gives Fragment and Fragment with Vertex gives None.
		switch(this) {
		case Both:
			return b;
		case Fragment:
			switch(b) {
			case Vertex:
			case None:
				return None;
			case Fragment:
			case Both:
				return Fragment;
			}
		case None:
			return None;
		case Vertex:
			switch(b) {
			case Vertex:
			case Both:
				return Vertex;
			case Fragment:
			case None:
				return None;
			}
		}
		throw new IllegalStateException();
	}
	public final ShaderScope union(ShaderScope b)
	{
		// Set union: Vertex with Fragment gives Both, and None returns the other operand
		// unchanged.
		switch(this) {
		case Both:
			return Both;
		case Fragment:
			switch(b) {
			case Vertex:
			case Both:
				return Both;
			case Fragment:
			case None:
				return Fragment;
			}
		case None:
			return b;
		case Vertex:
			switch(b) {
			case Vertex:
			case None:
				return Vertex;
			case Fragment:
			case Both:
				return Both;
			}
		}
		throw new IllegalStateException();
	}
}

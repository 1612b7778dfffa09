package com.ixledex.material.graph.compiler;

/**
 * Code of a {@link CodeBlock} that is written only when the shader source is built, once the
 * variables of the inputs exist and the GLSL version is known.
 */
public interface LazyCode
{
	/**
	 * @param compiler The compiler building the source
	 * @param block The block that holds the code
	 * @param scope Vertex or Fragment, the stage the code is written to
	 * @return The GLSL statements
	 */
	String getCode(Compiler compiler, Block block, ShaderScope scope);
}

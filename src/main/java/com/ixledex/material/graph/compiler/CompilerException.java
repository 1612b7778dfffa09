package com.ixledex.material.graph.compiler;

/**
 * A material graph can't be compiled to GLSL.
 */
public class CompilerException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	public CompilerException(String message)
	{
		super(message);
	}
}

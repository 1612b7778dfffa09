package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * The node connected to an input gives a type that the input doesn't accept.
 */
public final class WrongInputTypeException extends CompilerNodeException
{
	private static final long serialVersionUID = 1L;
	public WrongInputTypeException(GraphNode node, int input)
	{
		super("input " + input + " (" + node.getInput(input).getName() + ") has a wrong type", node);
	}
}

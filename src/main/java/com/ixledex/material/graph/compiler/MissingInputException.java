package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * A required input of a node is not connected.
 */
public final class MissingInputException extends CompilerNodeException
{
	private static final long serialVersionUID = 1L;
	public MissingInputException(GraphNode node, int input)
	{
		super("input " + input + " (" + node.getInput(input).getName() + ") is not connected", node);
	}
}

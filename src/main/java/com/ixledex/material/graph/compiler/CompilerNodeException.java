package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * A node of the graph can't be compiled; the message starts with the node.
 */
public class CompilerNodeException extends CompilerException
{
	private static final long serialVersionUID = 1L;
	public CompilerNodeException(String message, GraphNode node)
	{
		super(node + ": " + message);
	}
}

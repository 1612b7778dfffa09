package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * A property of a node holds a value that can't be compiled.
 */
public final class WrongFieldValueException extends CompilerNodeException
{
	private static final long serialVersionUID = 1L;
	public WrongFieldValueException(GraphNode node, String field)
	{
		super("field " + field + " has a wrong value", node);
	}
}

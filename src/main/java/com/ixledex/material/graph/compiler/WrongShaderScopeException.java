package com.ixledex.material.graph.compiler;

import com.ixledex.material.graph.GraphNode;

/**
 * A node is asked for a shader stage that it can't be computed in, such as a fragment-only node
 * feeding the vertex position.
 */
public final class WrongShaderScopeException extends CompilerNodeException
{
	private static final long serialVersionUID = 1L;
	public WrongShaderScopeException(GraphNode node)
	{
		super("can't be computed in this shader scope", node);
	}
}

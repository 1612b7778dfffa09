/*
 * Represents one node of a material graph: each node holds an array of named inputs, each of which
 * may point at another node, and subclasses report which shader scopes suit them and build a
 * compiler Block for a given scope. Inputs are inner instances, so each records the node that
 * created it as its owner. setInputs must run before connect, getInput or getNumInputs, because
 * the inputs array starts out null. toString falls back to the class's simple name when no name
 * has been set.
 */
package com.ixledex.material.graph;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;

public abstract class GraphNode {
	public class GraphInput {
		private GraphNode connection;
		private GraphNode owner;
		private String name;
		@SuppressWarnings("hiding")
		public GraphInput(String name)
		{
			this.owner = GraphNode.this;
			this.name = name;
		}
		public final void connect(GraphNode node)
		{
			// Only a direct link from a node to itself is refused here.
			if(node == owner)
				throw new java.lang.IllegalArgumentException();
			this.connection = node;
		}
		public final GraphNode getConnection() {
			return connection;
		}
		public final String getName() {
			return name;
		}
		public final void setName(String name)
		{
			this.name = name;
		}
	}
	private String outputName;
	private String name;
	private GraphInput[] inputs;
	public GraphNode(String outputName)
	{
		this.outputName = outputName;
	}
	/**
	 * Delegates to the input at that index, so an index outside the array set by setInputs throws.
	 */
	public final void connect(int index, GraphNode node)
	{
		getInput(index).connect(node);
	}
	@SuppressWarnings("static-method")
	public abstract ShaderScope getBestScope();
	@SuppressWarnings("static-method")
	public abstract Block getBlock(Compiler compiler, ShaderScope scope);
	public final GraphInput getInput(int index)
	{
		return inputs[index];
	}
	public final String getName() {
		return name;
	}
	public final int getNumInputs()
	{
		return inputs.length;
	}
	public final String getOutputName() {
		return outputName;
	}
	@SuppressWarnings("static-method")
	public abstract ShaderScope getResultScope();
	public final void setInputs(GraphInput[] inputs)
	{
		this.inputs = inputs;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}
	@Override
	public final String toString()
	{
		return name == null ? getClass().getSimpleName() : name;
	}
}

package app.render;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;

/**
 * Fragment side of a {@link FragmentVaryingNode}: declares the input's variable again, under the
 * same name, from the varying, so fragment code reads it as in the vertex stage.
 */
public final class VaryingReaderCode implements LazyCode
{
	private final GraphNode node;
	private final String varying;
	public VaryingReaderCode(GraphNode node, String varying)
	{
		this.node = node;
		this.varying = varying;
	}
	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		Variable source = compiler.getInputVariable(node, 0, false);
		return "\t" + source.declaration() + " = " + varying + ";\n";
	}
}

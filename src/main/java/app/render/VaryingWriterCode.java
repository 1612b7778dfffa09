package app.render;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;

/**
 * Vertex side of a {@link FragmentVaryingNode}: copies the value of the node's input into the
 * varying.
 */
public final class VaryingWriterCode implements LazyCode
{
	private final GraphNode node;
	private final String varying;
	public VaryingWriterCode(GraphNode node, String varying)
	{
		this.node = node;
		this.varying = varying;
	}
	/**
	 * The varying was registered without a type, since the input's variable only exists once its
	 * code is written; it takes the input's type and precision here. Vertex code is written before
	 * fragment code and before the declarations, so both stages declare it with that type.
	 */
	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope scope)
	{
		Variable source = compiler.getInputVariable(node, 0, false);
		compiler.setVarying(varying, source.type, source.precision, -1);
		return "\t" + varying + " = " + source + ";\n";
	}
}

/*
 * Face-side node: reads the compiler's faceSide variable, made a dependency of the block, and
 * turns its sign into 1.0 or -1.0 at low precision. It may be computed in either stage but gives
 * Fragment as its best scope.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * 1.0 where the surface faces the eye, -1.0 on its back, from the eye-space normal and position of
 * the vertices.
 */
public class FaceSide extends GraphNode
{
	public FaceSide()
	{
		super("side");
		setInputs(new GraphInput[0]);
	}
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Both;
	}
	@Override
	public ShaderScope getBestScope()
	{
		return ShaderScope.Fragment;
	}
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope)
	{
		Variable side = c.getVariable(c.faceSide);
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.Float, ShaderPrecision.LOWP);
		// A side of 0.0 counts as front: 0.0 gives 1.0, -0.3 gives -1.0.
		CodeBlock code = new CodeBlock("\t" + out.declaration() + " = " + side + " >= 0.0 ? 1.0 : -1.0;\n");
		// Ties this block to the code that makes the faceSide variable.
		code.dependsOn(c, c.faceSide);
		code.declarations.add(out.name);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
}

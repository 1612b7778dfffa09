package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderType;

/**
 * Position of the vertex as a vec3, in model space, or in eye space (after the modelview matrix)
 * when eyeSpace is set. Computed in the vertex shader; fragment code reads it interpolated.
 */
public class VertexPosition extends GraphNode
{
	private boolean eyeSpace;
	public VertexPosition()
	{
		super("position");
		setInputs(new GraphInput[0]);
	}
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Vertex;
	}
	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope)
	{
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec3, Compiler.V_P);
		CodeBlock code;
		if(eyeSpace)
		{
			// vMvVertVar keeps the eye-space position even when tangent space rotates vEyeMvVert's
			// own variable.
			code = new CodeBlock("\t" + out.declaration() + " = " + c.vMvVertVar + ";\n");
			code.dependsOn(c, c.vEyeMvVert);
			code.variables.add(c.vMvVertVar.name);
		}
		else
		{
			code = new CodeBlock("\t" + out.declaration() + " = " + c.positionVar + ".xyz;\n");
			code.variables.add(c.positionVar.name);
		}
		code.declarations.add(out.name);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	public final boolean isEyeSpace()
	{
		return eyeSpace;
	}
	public final void setEyeSpace(boolean eyeSpace)
	{
		this.eyeSpace = eyeSpace;
	}
}

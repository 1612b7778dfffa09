package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * Steep parallax mapping: moves the vec2 uv of input 0 to where the view ray, marched in ten steps
 * through the height map (red channel, 1 at the surface), first goes under the surface. The view
 * vector must be in tangent space, so the vertex part pulls in the tangent basis.
 */
public class Parallax extends GraphNode implements LazyCode
{
	private static final int STEPS = 10;
	private static final float BUMP_SCALE = .12f;
	public Parallax()
	{
		super("uv");
		setInputs(new GraphInput[] { new GraphInput("uv") });
	}
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Fragment;
	}
	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope)
	{
		Block block = new Block();
		block.vertex = new CodeBlock("");
		block.vertex.dependsOn(c, c.tbn);
		CodeBlock code = new CodeBlock(this);
		code.dependsOn(c, c.vEyeFrag);
		code.uniforms.put(c.getTexture2DUnit(block, Map.MapType.Height), null);
		code.variables.add(c.getInputVariableName(this, 0, false));
		code.declarations.add(c.getOutputVariableName(this));
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope)
	{
		Variable uv = c.getInputVariable(this, 0, false);
		if(uv.type != ShaderType.vec2)
			throw new WrongInputTypeException(this, 0);
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec2, uv.precision);
		String unit = c.getTexture2DUnit(block, Map.MapType.Height);
		return "\t" + out.declaration() + " = " + uv + "; {\n"
				+ "\t" + ShaderPrecision.HIGHP + " vec2 Deye = -normalize(" + c.getVariable(c.vEyeFrag) + ").xy * " + BUMP_SCALE + ";\n"
				+ SteepParallax.linearSearch(c, STEPS, unit, "r", "", out.name, "Deye", false)
				+ "\t}\n";
	}
}

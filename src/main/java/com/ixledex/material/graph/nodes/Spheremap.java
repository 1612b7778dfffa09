/*
 * Samples a 2D map as a sphere map at coordinates projected from a direction. getBlock resolves
 * the sampler unit and fails early if there is none, then records the uniform, the input and the
 * output; getCode, run later, checks the input and emits one texture lookup.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * Sample of a sphere map (a 2D map) in the eye-space vec3 direction of input 0, such as a
 * reflection vector, as a vec4.
 */
public class Spheremap extends GraphNode implements LazyCode
{
	/**
	 * Null until set; getBlock then throws WrongFieldValueException.
	 */
	private Map.MapType map;
	public Spheremap()
	{
		super("color");
		setInputs(new GraphInput[] { new GraphInput("direction") });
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
		// A null map skips the unit lookup, so a missing map and a map with no unit end in the
		// same exception.
		String unit = map == null ? null : c.getTexture2DUnit(block, map);
		if(unit == null)
			throw new WrongFieldValueException(this, "map");
		CodeBlock code = new CodeBlock(this);
		code.uniforms.put(unit, null);
		code.variables.add(c.getInputVariableName(this, 0, false));
		code.declarations.add(c.getOutputVariableName(this));
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	/**
	 * The direction r maps to r.xy / m + 0.5 with m = 2 * length(r + (0, 0, 1)).
	 */
	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope)
	{
		Variable direction = c.getInputVariable(this, 0, false);
		if(direction.type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		// The result is always a lowp vec4, whatever the precision of the direction.
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec4, ShaderPrecision.LOWP);
		// For r = (0, 0, 1), r + (0, 0, 1) has length 2, m is 4 and the uv is (0.5, 0.5), the
		// center; for r = (1, 0, 0), m is about 2.83 and u about 0.85.
		String uv = direction + ".xy / (2.0 * length(" + direction + " + vec3(0.0, 0.0, 1.0))) + 0.5";
		return "\t" + out.declaration() + " = " + c.texture2DFunc() + "(" + c.getTexture2DUnit(block, map) + ", " + uv + ");\n";
	}
	public final Map.MapType getMap()
	{
		return map;
	}
	public final void setMap(Map.MapType map)
	{
		this.map = map;
	}
}

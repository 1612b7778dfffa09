/*
 * Samples a cube map in a direction. getBlock resolves the cube sampler unit, fails early when
 * there is none, and records the uniform, the input and the output; getCode, run later, checks
 * that the direction is a vec3 and emits one cube lookup into a lowp vec4.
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
 * Sample of a cube map (diffuse, reflect or refract) in the vec3 direction of input 0, as a vec4.
 * @see Cubemap
 */
public class TextureCube extends GraphNode implements LazyCode
{
	/**
	 * Null unless set by the setter or the two-argument constructor; getBlock throws for null.
	 */
	private Map.MapType map;
	public TextureCube()
	{
		super("color");
		setInputs(new GraphInput[] { new GraphInput("direction") });
	}
	/**
	 * Sets the map and connects the direction node to input 0, so no setter call is needed.
	 */
	public TextureCube(Map.MapType map, GraphNode direction)
	{
		this();
		this.map = map;
		connect(0, direction);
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
		// Cube maps use getTexture3DUnit rather than the 2D units; a null map and a missing unit
		// both throw WrongFieldValueException.
		String unit = map == null ? null : c.getTexture3DUnit(block, map);
		if(unit == null)
			throw new WrongFieldValueException(this, "map");
		CodeBlock code = new CodeBlock(this);
		code.uniforms.put(unit, null);
		code.variables.add(c.getInputVariableName(this, 0, false));
		code.declarations.add(c.getOutputVariableName(this));
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	@Override
	public String getCode(Compiler c, Block block, ShaderScope scope)
	{
		Variable direction = c.getInputVariable(this, 0, false);
		if(direction.type != ShaderType.vec3)
			throw new WrongInputTypeException(this, 0);
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec4, ShaderPrecision.LOWP);
		// The lookup function name comes from the compiler, and the sampler is looked up again
		// with the same block and map as in getBlock.
		return "\t" + out.declaration() + " = " + c.textureCubeFunc() + "(" + c.getTexture3DUnit(block, map) + ", " + direction + ");\n";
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

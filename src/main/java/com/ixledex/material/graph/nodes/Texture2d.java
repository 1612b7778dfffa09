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
import com.ixledex.texture.TextureUncompress;

/**
 * Sample of a material map at the vec2 texture coordinates of input 0, as a vec4. The map type
 * picks the sampler uniform. A normal map stored in two channels gets its x and y back from them
 * and z rebuilt as the positive root of 1 - x^2 - y^2, all in the 0 to 1 encoding of a plain
 * normal map.
 */
public class Texture2d extends GraphNode implements LazyCode
{
	private Map.MapType map;
	private ShaderPrecision precision = ShaderPrecision.LOWP;
	private TextureUncompress uncompress = TextureUncompress.normal;
	public Texture2d()
	{
		super("color");
		setInputs(new GraphInput[] { new GraphInput("uv") });
	}
	public Texture2d(Map.MapType map, GraphNode uv)
	{
		this();
		this.map = map;
		connect(0, uv);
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
		String unit = c.getTexture2DUnit(block, map);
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
		Variable uv = c.getInputVariable(this, 0, false);
		if(uv.type != ShaderType.vec2)
			throw new WrongInputTypeException(this, 0);
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec4, precision);
		String sample = c.texture2DFunc() + "(" + c.getTexture2DUnit(block, map) + ", " + uv + ")";
		if(uncompress == TextureUncompress.normal)
			return "\t" + out.declaration() + " = " + sample + ";\n";
		String xy = uncompress == TextureUncompress.normalAl ? "ra" : "rg";
		return "\t" + out.declaration() + "; {\n"
				+ "\t\t" + ShaderPrecision.MEDIUMP + " vec2 xy = " + sample + "." + xy + " * 2.0 - 1.0;\n"
				+ "\t\t" + out + " = vec4(xy, sqrt(max(1.0 - dot(xy, xy), 0.0)), 1.0) * 0.5 + 0.5;\n"
				+ "\t}\n";
	}
	public final Map.MapType getMap()
	{
		return map;
	}
	public final ShaderPrecision getPrecision()
	{
		return precision;
	}
	public final TextureUncompress getTextureUncompress()
	{
		return uncompress;
	}
	public final void setMap(Map.MapType map)
	{
		this.map = map;
	}
	/**
	 * Precision of the sampled value, lowp by default (colors); mediump keeps finer steps, as a
	 * signed distance needs.
	 */
	public final void setPrecision(ShaderPrecision precision)
	{
		this.precision = precision;
	}
	public final void setTextureUncompress(TextureUncompress uncompress)
	{
		this.uncompress = uncompress;
	}
}

/*
 * Vec3 constant node with no inputs: getBlock writes a medium-precision vec3 constructor from the
 * three components at once, in whichever scope is asked for, as both scope methods give Both.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.math.Vec3;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

/**
 * A vec3 constant, such as a base color, written in the stage of the node that reads it. The
 * value is read when the graph is compiled.
 */
public class ConstantVec3 extends GraphNode
{
	private Vec3 value = new Vec3();
	public ConstantVec3()
	{
		super("value");
		setInputs(new GraphInput[0]);
	}
	public ConstantVec3(Vec3 value)
	{
		this();
		// The reference is kept, not copied, so later changes to that Vec3 appear in the next
		// compile; a null would throw in getBlock when its x is read.
		this.value = value;
	}
	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Both;
	}
	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope)
	{
		Variable out = c.getOrCreateOutputVariable(this, ShaderType.vec3, ShaderPrecision.MEDIUMP);
		// For float components 1, 0.5 and 0 this gives "vec3(1.0, 0.5, 0.0)", each printed by
		// Java's string conversion.
		CodeBlock code = new CodeBlock("\t" + out.declaration() + " = vec3(" + value.x + ", " + value.y + ", " + value.z + ");\n");
		code.declarations.add(out.name);
		Block block = new Block();
		Compiler.assignCodeWithScope(this, block, code, scope);
		return block;
	}
	public final Vec3 getValue()
	{
		return value;
	}
	public final void setValue(Vec3 value)
	{
		this.value = value;
	}
}

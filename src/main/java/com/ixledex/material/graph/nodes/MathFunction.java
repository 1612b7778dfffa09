package com.ixledex.material.graph.nodes;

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
 * GLSL operators and built-in functions as graph nodes: {@link #create(GraphNode...)} gives a
 * node that applies the function to its inputs, named after the function.
 */
public enum MathFunction
{
	normalize("normalize", 1),
	/**
	 * a * b of equal types, a float and a vector, or a matrix and a vector of its size.
	 */
	multiply("*", 2),
	/**
	 * a + b of equal types, or a float and a vector.
	 */
	add("+", 2),
	/**
	 * refract(incident, normal, eta) with a float ratio of indices.
	 */
	refract2("refract", 3),
	reflect("reflect", 2),
	inversesqrt("inversesqrt", 1);

	private final String glsl;
	private final int numInputs;
	private MathFunction(String glsl, int numInputs)
	{
		this.glsl = glsl;
		this.numInputs = numInputs;
	}
	/**
	 * @throws IllegalArgumentException unless there is one input per argument of the function
	 */
	public final GraphNode create(GraphNode... inputs)
	{
		if(inputs.length != numInputs)
			throw new IllegalArgumentException(name() + " takes " + numInputs + " inputs");
		return new Node(this, inputs);
	}
	/**
	 * Type of a op b, or null when GLSL has no such operation.
	 */
	private final ShaderType resultType(ShaderType a, ShaderType b)
	{
		if(a == b)
			return a;
		if(a == ShaderType.Float)
			return b;
		if(b == ShaderType.Float)
			return a;
		if(this == multiply && ((a == ShaderType.mat3 && b == ShaderType.vec3) || (a == ShaderType.mat4 && b == ShaderType.vec4)))
			return b;
		return null;
	}
	public static final class Node extends GraphNode implements LazyCode
	{
		private MathFunction function;
		public Node()
		{
			super("result");
		}
		private Node(MathFunction function, GraphNode[] inputs)
		{
			this();
			setFunction(function);
			for(int i = 0; i < inputs.length; i++)
				connect(i, inputs[i]);
		}
		public final MathFunction getFunction()
		{
			return function;
		}
		/**
		 * Gives the node one input per argument of the function, and the function's name unless
		 * it has a name.
		 */
		public final void setFunction(MathFunction function)
		{
			this.function = function;
			GraphInput[] slots = new GraphInput[function.numInputs];
			for(int i = 0; i < slots.length; i++)
				slots[i] = new GraphInput(String.valueOf((char)('a' + i)));
			setInputs(slots);
			if(getName() == null)
				setName(function.name());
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
			CodeBlock code = new CodeBlock(this);
			for(int i = 0; i < getNumInputs(); i++)
				code.variables.add(c.getInputVariableName(this, i, false));
			code.declarations.add(c.getOutputVariableName(this));
			Block block = new Block();
			Compiler.assignCodeWithScope(this, block, code, scope);
			return block;
		}
		/**
		 * The result takes the highest precision of the inputs.
		 */
		@Override
		public String getCode(Compiler c, Block block, ShaderScope scope)
		{
			int n = getNumInputs();
			Variable[] in = new Variable[n];
			ShaderPrecision precision = ShaderPrecision.LOWP;
			for(int i = 0; i < n; i++)
			{
				in[i] = c.getInputVariable(this, i, false);
				precision = ShaderPrecision.max(precision, in[i].precision);
			}
			ShaderType type;
			String value;
			if(function == multiply || function == add)
			{
				type = function.resultType(in[0].type, in[1].type);
				if(type == null)
					throw new WrongInputTypeException(this, 1);
				value = in[0] + " " + function.glsl + " " + in[1];
			}
			else
			{
				for(int i = 0; i < n; i++)
					if(!c.isGenType(in[i]) || (i > 0 && in[i].type != (i == 2 ? ShaderType.Float : in[0].type)))
						throw new WrongInputTypeException(this, i);
				type = in[0].type;
				StringBuilder args = new StringBuilder();
				for(int i = 0; i < n; i++)
					args.append(i == 0 ? "" : ", ").append(in[i]);
				value = function.glsl + "(" + args + ")";
			}
			Variable out = c.getOrCreateOutputVariable(this, type, precision);
			return "\t" + out.declaration() + " = " + value + ";\n";
		}
	}
}

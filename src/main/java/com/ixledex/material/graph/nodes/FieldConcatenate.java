/*
 * Joins two generic shader values into one vector by emitting a constructor call in the generated
 * shader. getBlock records the two input names as used and the output name as declared, then lets
 * Compiler.assignCodeWithScope place that code block in the requested scope. Later, through
 * LazyCode, getCode checks both input types, picks the result vector type from their combined
 * float count and writes the assignment line.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.CompilerNodeException;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

public class FieldConcatenate extends GraphNode implements LazyCode
{
    public FieldConcatenate()
    {
        super(null);
        GraphInput inLeft = new GraphInput("left");
        GraphInput inRight = new GraphInput("right");
        // Input order is significant: index 0 is the left operand and index 1 the right, and both
        // connect and getCode address them by these indices.
        this.setInputs(new GraphInput[] { inLeft, inRight });
    }

    public FieldConcatenate(GraphNode left, GraphNode right)
    {
        this();
        this.connect(0, left);
        this.connect(1, right);
    }

	@Override
	public ShaderScope getResultScope() 
	{
		// Reports Both, so the node can run in whichever scope getBlock is asked for.
		return ShaderScope.Both;
	}    

	@Override
	public ShaderScope getBestScope() 
	{
		return this.getResultScope();
	}
	
	@Override
	public final Block getBlock(Compiler c, ShaderScope scope) 
	{
		String left = c.getInputVariableName(this, 0, false);
		String right = c.getInputVariableName(this, 1, false);
		String out = c.getOutputVariableName(this);
		CodeBlock code;
		
		code = new CodeBlock(this);
		code.variables.add(left);
		code.variables.add(right);
		code.declarations.add(out);
		Block result = new Block();
		Compiler.assignCodeWithScope(this, result, code, scope);
		return result;
	}
	
    @Override
    public String getCode(Compiler c, Block block, ShaderScope scope)
    {
        Variable left = c.getInputVariable(this, 0, false);
        if(!c.isGenType(left))
        {
            throw new WrongInputTypeException(this, 0);
        }
        Variable right = c.getInputVariable(this, 1, false);
        if(!c.isGenType(right))
        {
            throw new WrongInputTypeException(this, 1);
        }
        ShaderType type;
        // The total float count selects the vector type. For example, if left reports 1 and right
        // reports 2, the total of 3 gives vec3. Any total outside 2..4, such as 3 plus 2, throws.
        switch(left.type.sizeInFloats() + right.type.sizeInFloats())
        {
        case 2:
            type = ShaderType.vec2;
            break;
        case 3:
            type = ShaderType.vec3;
            break;
        case 4:
            type = ShaderType.vec4;
            break;
        default:
            throw new CompilerNodeException("Incompatible inputs", this);
        }
        
        // The output precision is ShaderPrecision.max of the two input precisions, so neither
        // operand is stored at lower precision than it had.
        Variable out = c.getOrCreateOutputVariable(this, type, ShaderPrecision.max(left.precision, right.precision));
        // Emits a line of the form "vec3 out = vec3(a, b);", with the operands in left-then-right
        // order.
        return "\t" + out.declaration() + " = " + type + "(" + left + ", " + right + ");\n";
    }
}

/*
 * Carries a value computed in the vertex stage into the fragment stage. getBlock, valid only for
 * the fragment scope, creates a fresh varying name and registers it with the compiler. It returns
 * a block whose vertex part writes the input variable into that varying and whose fragment part
 * reads it back.
 */
package app.render;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;

public final class FragmentVaryingNode extends GraphNode
{

  public FragmentVaryingNode(GraphNode input) {
    super(null);
    this.setInputs(new GraphNode.GraphInput[]{new GraphNode.GraphInput(null)});
    this.connect(0, input);
  }

  @Override
  public ShaderScope getBestScope() {
    return this.getResultScope();
  }

  @Override
  public Block getBlock(Compiler comp, ShaderScope outputScope) {
     // Any other scope throws, because this node's result exists only in the fragment stage.
     if (outputScope != this.getResultScope()) {
        throw new WrongShaderScopeException(this);
     } else {
        String src = comp.getInputVariableName(this, 0, false);
        String varying = comp.createVaryingName();
        comp.setVarying(varying, null, null, -1);
        Block block = new Block();

        CodeBlock cb = new CodeBlock(new VaryingWriterCode(this, varying));
        // The vertex part uses src and emits the varying, while the fragment part uses the varying
        // and redeclares src so later fragment code can keep using that name.
        cb.variables.add(src);
        cb.varyings.add(varying);
        CodeBlock cbf = new CodeBlock(new VaryingReaderCode(this, varying));
        cbf.variables.add(varying);
        cbf.declarations.add(src);
        block.vertex = cb;
        block.fragment = cbf;
        return block;
     }
  }

  @Override
  public ShaderScope getResultScope() {
     return ShaderScope.Fragment;
  }


}

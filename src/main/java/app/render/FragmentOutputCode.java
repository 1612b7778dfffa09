/*
 * Emits the fragment shader's final colour writes for a material graph. getCode asks the compiler
 * for each input node's output variable, converts it to vec4, and keeps the highest precision
 * seen, starting from LOWP. It then calls createOutput, which replaces the fragment code block's
 * outputs with one Output entry: an array when there are several inputs, a single value otherwise.
 * The returned GLSL assigns each input to its slot inside a preprocessor branch that writes a
 * debug value instead when the debug macro is defined.
 */
package app.render;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;

public final class FragmentOutputCode
    implements LazyCode
{
  public FragmentOutputCode(GraphNode[] graphNodes)
  {
    this.inputs = graphNodes;
  }

  public Output createOutput(CodeBlock codeBlock, int glsl, ShaderPrecision precision) {
     Output output = null;
     // GLSL 130 and later drop the built-in gl_FragColor and gl_FragData, so plain names are used
     // there; version 120, for example, yields gl_FragColor.
     String outputName = glsl >= 130 ? "FragColor" : "gl_FragColor";
     String dataName = (glsl >= 130) ? "FragData" : "gl_FragData";
     // Clearing first leaves exactly one output entry, even if this runs more than once on the
     // same block.
     codeBlock.outputs.clear();
     if (this.inputs.length > 1) {
        // The array output is sized to the input count, while the single-input case passes -1 in
        // that position.
        output = new Output(ShaderType.vec4, precision, this.inputs.length, dataName, null);
     } else {
        output = new Output(ShaderType.vec4, precision, -1, outputName, null);
     }

     codeBlock.outputs.add(output);
     return output;
  }

  @Override
  public String getCode(Compiler comp, Block block, ShaderScope scope) {
     // With zero inputs the single-input branch below reads srcs[0] and throws
     // ArrayIndexOutOfBoundsException.
     String[] srcs = new String[this.inputs.length];
     ShaderPrecision precision = ShaderPrecision.LOWP;


     for(int i = 0; i < this.inputs.length; ++i) {
        Variable var = comp.getOutputVariable(this.inputs[i]);
        srcs[i] = comp.impliciteConversion(ShaderType.vec4, var);
        precision = ShaderPrecision.max(precision, var.precision);
     }

     Output out = createOutput(block.fragment, comp.getGlslVersion(), precision);
     String dst;
     String mainDebug;
     if (srcs.length > 1) {
        mainDebug = "";

        for(int i = 0; i < srcs.length; ++i) {
           mainDebug = mainDebug + "\t" + out.name + "[" + i + "] = " + srcs[i] + ";\n";
        }

        // In debug mode only slot 0 receives the debug value; the other slots are left unwritten.
        dst = out.name + "[0]";
     } else {
        mainDebug = "" + "\t" + out.name + " = " + srcs[0] + ";\n";
        dst = out.name;
     }

     String val = "#ifdef IXLEDEX_FRAGCOLOR_DEBUG\n";

     mainDebug = val + "\t" + dst + " = IXLEDEX_FRAGCOLOR_VALUE;\n" + "#else\n" + mainDebug + "#endif\n";
     return mainDebug;
  }

  public final GraphNode[] inputs;
}

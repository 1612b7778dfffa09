/*
 * Produces the vertex shader's clip-space position, optionally offset by a connected input.
 * getBlock declares what the generated code needs: the compiler's current position variable, the
 * optional input, a new highp vec4, the gl_Position output, and the matrix uniforms for the chosen
 * mode. getCode emits GLSL that copies the position and writes gl_Position through either the
 * combined modelview-projection matrix, separate modelview and projection matrices, or no matrix
 * in world-space mode. Both methods branch on the same flags and must stay consistent.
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
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public final class VertexPositionNode extends GraphNode implements LazyCode
{

  @Override
  public ShaderScope getBestScope()
  {
    return getResultScope();
  }

  @Override
  public Block getBlock(Compiler comp, ShaderScope outputScope)
  {
    Block block = new Block();

    Variable old = comp.positionVar;
    // src is null when nothing is connected to the input.
    String src = comp.getInputVariableName(this, 0, true);
    Variable newVar = comp.getOrCreateVariable(block, ShaderType.vec4, ShaderPrecision.HIGHP);

    CodeBlock cb = new CodeBlock(this);

    // World-space mode needs no matrix uniforms. Split matrices are requested only when an offset
    // input exists, matching the split branch in getCode.
    if (!this.worldSpace) {
      if (this.splitMatrices && src != null) {
        cb.uniforms.put(ShaderUniform.BuiltIn.modelviewMatrix.name(), null);
        cb.uniforms.put(ShaderUniform.BuiltIn.projMatrix.name(),null);
      } else {
        cb.uniforms.put(ShaderUniform.BuiltIn.modelviewProjMatrix.name(), null);
      }
    }

    if (src != null) {
      cb.variables.add(src);
    }

    cb.variables.add(old.name);
    cb.declarations.add(newVar.name);
    cb.outputs.add(new com.ixledex.material.graph.compiler.Output(ShaderType.vec4, newVar.precision, -1, "gl_Position", null));
    block.vertex = cb;
    return block;
  }

  // Lazily built table mapping ShaderType ordinals to the switch cases used in getCode.
  private static int[] typeOrdinalMap()
  {
    int[] map;
    // The table is built on first use. Ordinals left unset stay 0 and fall into the default case
    // in getCode.
    if (ordinalCache != null) {
      map = ordinalCache;
    } else {
      int[] arr = new int[ShaderType.values().length];

      arr[ShaderType.Float.ordinal()] = 2;
      arr[ShaderType.Int.ordinal()] = 1;
      arr[ShaderType.LightMaterial.ordinal()] = 11;
      arr[ShaderType.mat3.ordinal()] = 6;
      arr[ShaderType.mat4.ordinal()] = 7;
      arr[ShaderType.sampler2D.ordinal()] = 8;
      arr[ShaderType.sampler3D.ordinal()] = 9;
      arr[ShaderType.samplerCube.ordinal()] = 10;
      arr[ShaderType.vec2.ordinal()] = 3;
      arr[ShaderType.vec3.ordinal()] = 4;
      arr[ShaderType.vec4.ordinal()] = 5;
      map = ordinalCache = arr;
    }

    return map;
  }

  public VertexPositionNode(GraphNode input, boolean forceWorldSpace, boolean splitMatrix) {
    super(null);
    this.worldSpace = forceWorldSpace;
    this.splitMatrices = splitMatrix;
    setInputs(new GraphNode.GraphInput[] { new GraphNode.GraphInput("(positionModifier)") });
    connect(0, input);
  }

  @Override
  public String getCode(Compiler comp, Block block, ShaderScope outputScope)
  {
    Variable old =  comp.getInputVariable(this, 0, true);
    String srcName=null;
    if (old != null) {
      // Float, vec2, vec3 and vec4 are converted to vec3; Int, matrices, samplers and
      // LightMaterial throw WrongInputTypeException. For example, a vec4 input maps to case 5 and
      // is converted.
      switch (typeOrdinalMap()[old.type.ordinal()]) {
        case 2:
        case 3:
        case 4:
        case 5:
          srcName = comp.impliciteConversion(ShaderType.vec3, old);
          break;
        default:
          throw new WrongInputTypeException(this, 0);
      }

    }

    Variable oldPos = comp.positionVar;
    Variable newPos = comp.getOrCreateVariable(block, ShaderType.vec4, ShaderPrecision.HIGHP);
    String code = null;
    // For example, with worldSpace false, splitMatrices true and a connected input, this test
    // fails and the split branch below runs.
    if (this.worldSpace || !this.splitMatrices || srcName == null) {
      String mat = this.worldSpace ? "" : (ShaderUniform.BuiltIn.modelviewProjMatrix + " * ");
      // In this branch the offset is added to xyz before any matrix is applied.
      String posModifier = srcName != null ? ("\t" + newPos + ".xyz += " + srcName + ";\n") : "";
      code = "" + "\t" + newPos.declaration() + " = " + oldPos + ";\n" + posModifier + "\t" + "gl_Position = " + mat + newPos + ";\n";
    } else {
      // Here the offset is added after the modelview transform with w set to 0, so it moves the
      // position in eye space before projection.
      code = "" + "\t" + newPos.declaration() + " = " + oldPos + ";\n" + "\t" + "gl_Position = " + ShaderUniform.BuiltIn.projMatrix + " * (" + ShaderUniform.BuiltIn.modelviewMatrix + " * " + newPos + " + vec4(" + srcName + ", 0.0));\n";
    }

    return code;
  }

  @Override
  public ShaderScope getResultScope()
  {
    return ShaderScope.Vertex;
  }

  /**
   * Both flags are set only in the constructor and choose both the uniforms and the generated
   * code.
   */
  private boolean worldSpace;
  private boolean splitMatrices;
  private static int[] ordinalCache;
}

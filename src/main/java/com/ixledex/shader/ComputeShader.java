/*
 * Holds compute shader source and the work-group counts used to dispatch it, on top of
 * AbstractShader's program handling. load compiles and links the source into a program, resolves
 * uniforms and sampler units while bound, validates it, and pushes uniform values; run then
 * dispatches the stored group counts. Work groups default to 1 by 1 by 1.
 */
package com.ixledex.shader;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;

public class ComputeShader extends AbstractShader {

  // OpenGL enum value of a compute shader
  private static final int GL_COMPUTE_SHADER = 37305;

  private String code;

  private int groupX;

  private int groupY;

  private int groupZ;

  public ComputeShader (String name_, String code_) {
    super (name_);
    code = code_;
    setWorkGroup(1, 1, 1);
  }


  public final String getCode() {
    return code;
  }

  public int getNumGroupX() {
    return groupX;
  }

  public int getNumGroupY() {
    return groupY;
  }

  public int getNumGroupZ() {
    return groupZ;
  }

  public boolean load(IGL igl) {
    if (!igl.isSupported(GLApiExt.shaderCompute)) {
      return false;
    }
    // Deletes any earlier program first, so a reload with new code does not leave the old one on
    // the GPU.
    unload(igl);

    if (code != null) {
      int computeShader = createAndLoadShader(igl, GL_COMPUTE_SHADER, code);
      if (computeShader != 0) {
        createAndLinkProgram(igl, new int[]{computeShader});

        if (getProgram() != 0) {
          bind(igl);

          boolean found = initStateAndSamplers(igl);

          unbind(igl);

          validateProgram(igl);
          if (getProgram() != 0) {
            bind(igl);

            // initStateAndSamplers returns false when no new uniform got a valid location, so it
            // is retried once after validation.
            if (!found) {
              initStateAndSamplers(igl);
            }

            sendUniforms(igl);

            unbind(igl);

            return true;
          }
        }
      }
    }
    return false;
  }

  public final void run(IGL igl) {
    // Dispatches with whichever program is current in OpenGL, so the caller binds this shader
    // first.
    igl.glDispatchCompute ( groupX, groupY, groupZ );
  }

  public void setCode(String val_) {
    code = val_;
  }

  public final void setWorkGroup(int groupX_, int groupY_, int groupZ_) {
    groupX = groupX_;
    groupY = groupY_;
    groupZ = groupZ_;
  }
}

/*
 * Contract for multi-field uniforms such as LightMaterial: reset, per-program location sync,
 * upload.
 */
package com.ixledex.shader;

import com.ixledex.opengl.IGL;

public interface ShaderStructValue {
    void reset();

    void send(IGL iGL);

    void syncLocation(IGL iGL, ShaderUniform shaderUniform, int i);
}

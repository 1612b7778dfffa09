/*
 * Checks the shaders ShaderGenerator makes for a standard material surface against those made with
 * no material. Also checks that ShaderState.setOrAddUniform sizes a new uniform from a matrix
 * array.
 */
package com.ixledex.shader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Mat4x4Array;

import org.junit.Test;

public class ShaderGeneratorTest
{
	@Test
	public void materialShadersFollowTheSurface()
	{
		final ShaderGenerator generator = new ShaderGenerator(new ShaderGeneratorConfig());
		final SurfaceStandard surface = new MaterialStandard("stone").getSurfaceDefault();
		final MaterialShader lit = generator.generate(null, ShaderParam.standard(surface));
		assertTrue(lit.getVertex().contains("gl_Position"));
		assertTrue(lit.getFragment().contains("gl_FragColor"));
		// without a material the shader takes no light
		final MaterialShader unlit = generator.generate(null, ShaderParam.noMaterial(null));
		assertNotSame(lit, unlit);
		// The unlit vertex source defines the light count as zero.
		assertTrue(unlit.getVertex().contains("IXLEDEX_MAX_NUM_LIGHTS 0"));
	}

	/** A matrix array given for a new uniform makes an array uniform of that length holding its matrices. */
	@Test
	public void newUniformTakesTheMatrixArray()
	{
		final Mat4x4Array bones = new Mat4x4Array(2);
		// Each 4x4 matrix takes 16 floats, so index 16 + 12 is element 12 of the second matrix.
		bones.raw()[16 + 12] = 5f;
		final ShaderUniform uniform = new ShaderState().setOrAddUniform("bones", bones);
		// The length 2 comes from the two matrices in bones.
		assertEquals(2, uniform.getArrayLength());
		assertEquals(5f, ((Mat4x4Array) uniform.getValue()).raw()[16 + 12], 0f);
	}
}

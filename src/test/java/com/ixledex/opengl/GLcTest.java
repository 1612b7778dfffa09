/*
 * Checks what GLc.flush sends to GL. Two tests record calls through RecordingGL and compare the
 * exact call strings. A first flush sends the light model, turns off all eight lights and sends
 * color and material; later flushes send only what changed. With version 20 even a changed
 * modelview is not sent. The third test wraps AndroidGL in its own proxy to capture the
 * GL_POSITION buffer of a directional light.
 */
package com.ixledex.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.android.AndroidGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLcTest
{
	/**
	 * The tail of a full flush, color then material calls. Buffer arguments are recorded as "buf".
	 */
	private static final List<String> MATERIAL = Arrays.asList("glcColor(-1,-1,-1,-1)", "glcMaterial(1032,4608,buf)",
			"glcMaterial(1032,4609,buf)", "glcMaterial(1032,4610,buf)", "glcMaterial(1032,5632,buf)", "glcMaterial(1032,5633,0.0)");
	
	@Test
	public void flushSendsOnlyWhatChangedSinceTheLastFlush()
	{
		// 11 is passed as the GL ES version and 0 as the vertex array name.
		final RecordingGL rec = new RecordingGL(11, 0);
		final GLc glc = rec.gl.getGLc();
		final Lights lights = new Lights();
		
		// first flush: light model ambient, the eight unused lights off, color and material
		glc.flush(rec.gl, lights);
		final List<String> first = rec.take();
		assertEquals("glcLightModel(2899,buf)", first.get(0));
		for (int i = 0; i < 8; i++)
		{
			assertEquals("glDisable(" + (GL.GL_LIGHT0 + i) + ")", first.get(1 + i));
		}
		// Everything after the light model call and the eight disables, starting at index 9, must
		// be the color and material calls.
		assertEquals(MATERIAL, first.subList(9, first.size()));
		
		// nothing changed: nothing is sent
		glc.flush(rec.gl, lights);
		assertEquals(Arrays.asList(), rec.take());
		
		// a new modelview, ambient and shininess (clamped to 128) are sent alone
		glc.getModelview().push().m[12] = 3;
		lights.getAmbientGlobal()[0] = 0.5f;
		glc.setMaterialShininess(200);
		glc.flush(rec.gl, lights);
		assertEquals(Arrays.asList("glcLoadModelview(buf)", "glcLightModel(2899,buf)", "glcMaterial(1032,5633,128.0)"), rec.take());
	}
	
	@Test
	public void withoutTheFixedPipelineOnlyColorAndMaterialAreSent()
	{
		// Version 20 here, so the modelview change made below is not sent.
		final RecordingGL rec = new RecordingGL(20, 0);
		final GLc glc = rec.gl.getGLc();
		glc.getModelview().push().m[12] = 3;
		glc.flush(rec.gl, new Lights());
		assertEquals(MATERIAL, rec.take());
	}
	
	@Test
	public void aDirectionalLightTakesTheRotationOnlyAndKeepsWZero()
	{
		final AndroidGL target = new AndroidGL(11);
		final float[] position = new float[4];
		final IGL gl = (IGL)Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] { IGL.class }, (proxy, method, args) ->
		{
			// Only the position buffer is copied. The rewind puts the buffer back at its start
			// before AndroidGL reads it.
			if ( method.getName().equals("glcLight") && args[1].equals(GL.GL_POSITION) )
			{
				((FloatBuffer)args[2]).get(position).rewind();
			}
			return method.invoke(target, args);
		});
		final Light sun = new Light();
		sun.setPositionOrDirection(new Vec4(0f, 1f, 0f, 0f));
		final Lights lights = new Lights();
		lights.addLight(sun);
		// A translation of 5 in z. With w = 0 the light is a direction, so the expected position
		// is unchanged by it.
		gl.getGLc().getModelview().push().m[14] = 5;
		gl.getGLc().flush(gl, lights);
		assertArrayEquals(new float[] { 0f, 1f, 0f, 0f }, position, 1e-6f);
	}
}

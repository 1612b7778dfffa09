/*
 * Drives HwVao through a recording GL and checks exactly which calls each frame issues. When
 * vertex array objects exist, the VAO is set up once and later frames rebind only it, adding calls
 * just for the state that changed. When they don't, alloc gives null and the object from empty()
 * replays the full setup and teardown every frame. With the fixed pipeline, client states take the
 * place of attribute arrays.
 */
package com.ixledex.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HwVaoTest
{
	/** One frame: vertex buffer 5 at location 0, index buffer 9, and location 1 when given a divisor. */
	private static void frame(final IGL gl, final HwVao vao, final int divisor)
	{
		// Buffers and attributes must be declared between bind and bindEnd, because bindEnd
		// compares this frame's locations with earlier ones.
		vao.bind(gl);
		vao.bindBuffer(gl, IGL.GL_ARRAY_BUFFER, 5);
		vao.bindBuffer(gl, IGL.GL_ELEMENT_ARRAY_BUFFER, 9);
		vao.enableVertexAttribArray(gl, 0, 3, IGL.GL_FLOAT, false, 0, 0L, 0);
		if ( divisor >= 0 )
		{
			vao.enableVertexAttribArray(gl, 1, 4, IGL.GL_FLOAT, false, 0, 48L, divisor);
		}
		vao.bindEnd(gl);
		vao.unbind(gl);
	}
	
	@Test
	public void aRealVaoKeepsItsStateAcrossFrames()
	{
		final RecordingGL rec = new RecordingGL(30, 7);
		// alloc makes its own calls, which the take() below discards so the first assertion sees
		// only the frame.
		final HwVao vao = HwVao.alloc(rec.gl);
		rec.take();
		frame(rec.gl, vao, 2);
		// In the first frame the element buffer is bound before the array buffer, even though
		// frame() binds them the other way round. The array buffer is bound again before each
		// attribute pointer, since a pointer reads whichever array buffer is bound.
		assertEquals(Arrays.asList("glBindVertexArray(7)", "glBindBuffer(34963,9)", "glBindBuffer(34962,5)", "glEnableVertexAttribArray(0)",
				"glVertexAttribPointer(0,3,5126,false,0,0)", "glBindBuffer(34962,5)", "glEnableVertexAttribArray(1)",
				"glVertexAttribPointer(1,4,5126,false,0,48)", "glVertexAttribDivisor(1,2)", "glBindVertexArray(0)"), rec.take());
		
		// the same state again: only the VAO is bound
		frame(rec.gl, vao, 2);
		assertEquals(Arrays.asList("glBindVertexArray(7)", "glBindVertexArray(0)"), rec.take());
		
		// location 1 again without a divisor: the old rate is cleared before it is set up again
		frame(rec.gl, vao, 0);
		// Divisor 0 differs from the stored 2, so location 1 is set up again in full, while
		// unchanged location 0 adds no calls.
		assertEquals(Arrays.asList("glBindVertexArray(7)", "glVertexAttribDivisor(1,0)", "glBindBuffer(34962,5)",
				"glEnableVertexAttribArray(1)", "glVertexAttribPointer(1,4,5126,false,0,48)", "glBindVertexArray(0)"), rec.take());
		
		// location 1 left out: bindEnd disables it
		frame(rec.gl, vao, -1);
		assertEquals(Arrays.asList("glBindVertexArray(7)", "glDisableVertexAttribArray(1)", "glBindVertexArray(0)"), rec.take());
		
		// The second destroy issues no call, so only one delete of VAO 7 is recorded.
		vao.destroy(rec.gl);
		vao.destroy(rec.gl);
		assertEquals(Arrays.asList("glDeleteVertexArray(7)"), rec.take());
	}
	
	@Test
	public void withoutVaosTheEmulationSetsUpAndTearsDownEachFrame()
	{
		// OpenGL ES 2.0 has no vertex array objects: alloc gives none, empty() emulates one
		final RecordingGL rec = new RecordingGL(20, 0);
		// The recording GL was built here without vertex array objects.
		assertNull(HwVao.alloc(rec.gl));
		final HwVao vao = HwVao.empty(rec.gl);
		rec.take();
		for (int i = 0; i < 2; i++)
		{
			frame(rec.gl, vao, -1);
			// The emulation keeps no state between frames, so both passes record the same
			// sequence, closing by disabling location 0 and binding both buffer targets to 0.
			assertEquals(Arrays.asList("glBindBuffer(34963,9)", "glBindBuffer(34962,5)", "glEnableVertexAttribArray(0)",
					"glVertexAttribPointer(0,3,5126,false,0,0)", "glDisableVertexAttribArray(0)", "glBindBuffer(34962,0)",
					"glBindBuffer(34963,0)"), rec.take());
		}
	}
	
	@Test
	public void theFixedPipelineTakesClientStates()
	{
		final RecordingGL rec = new RecordingGL(11, 0);
		final HwVao vao = HwVao.empty(rec.gl);
		vao.bind(rec.gl);
		vao.bindBuffer(rec.gl, IGL.GL_ARRAY_BUFFER, 5);
		vao.enableClientState(rec.gl, IGL.GL_VERTEX_ARRAY, 3, IGL.GL_FLOAT, 24, 0);
		vao.enableClientState(rec.gl, IGL.GL_COLOR_ARRAY, 4, IGL.GL_UNSIGNED_BYTE, 24, 12);
		vao.bindEnd(rec.gl);
		vao.unbind(rec.gl);
		// Each enableClientState binds the array buffer again before its pointer. bindEnd then
		// disables the two states in the order they were enabled before it unbinds the buffer. The
		// stride of 24 holds the position at offset 0 and the colour at offset 12.
		assertEquals(Arrays.asList("glBindBuffer(34962,5)", "glEnableClientState(32884)", "glVertexPointer(3,5126,24,0)",
				"glBindBuffer(34962,5)", "glEnableClientState(32886)", "glColorPointer(4,5121,24,12)", "glDisableClientState(32884)",
				"glDisableClientState(32886)", "glBindBuffer(34962,0)"), rec.take());
	}
}

/*
 * Checks that IndexBuffer.allocate picks its index type and view from the largest index it must
 * hold, and that a reallocated buffer writes the new indices into its bytes.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixledex.opengl.IGL;

import org.junit.Test;

public class IndexBufferTest
{
	@Test
	public void indexWidthFollowsTheLargestIndex()
	{
		final IndexBuffer buffer = new IndexBuffer();
		buffer.allocate(6, 100);
		assertEquals(IGL.GL_UNSIGNED_SHORT, buffer.indexType);
		assertEquals(6, buffer.shortView.capacity());
		assertNull(buffer.intView);

		// 70000 is past 65535, the largest unsigned short, so the indices need ints.
		buffer.allocate(6, 70000);
		assertEquals(IGL.GL_UNSIGNED_INT, buffer.indexType);
		assertEquals(6, buffer.intView.capacity());
		assertNull(buffer.shortView);
	}

	@Test
	public void reusedBufferTakesTheNewIndices()
	{
		final IndexBuffer buffer = new IndexBuffer();
		buffer.allocate(6, 70000);
		// 12 bytes fit the 24 of the int buffer, then exactly 24
		buffer.allocate(6, 100);
		buffer.shortView.put(new short[] { 0, 1, 2, 3, 4, 5 });
		// Byte 10 starts the sixth short, which holds 5.
		assertEquals(5, buffer.bytes.getShort(10));
		buffer.allocate(12, 100);
		buffer.shortView.put(new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 });
		// Byte 22 starts the twelfth short, which holds 11.
		assertEquals(11, buffer.bytes.getShort(22));
	}
}

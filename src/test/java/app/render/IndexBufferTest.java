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

		buffer.allocate(6, 70000);
		assertEquals(IGL.GL_UNSIGNED_INT, buffer.indexType);
		assertEquals(6, buffer.intView.capacity());
		assertNull(buffer.shortView);
	}
}

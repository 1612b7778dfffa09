/*
 * Checks the geometry that Shapes writes into persistent batches. A quad becomes four vertices and
 * six indices, drawn as triangles through the fixed pipeline. A box becomes 24 line indices as a
 * wire or 36 triangle indices as a solid.
 */
package com.ixledex.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Vec3;
import com.ixledex.opengl.RecordingGL;
import com.ixledex.visibility.Box;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShapesTest
{
	@Test
	public void aQuadIsBuiltAndDrawnAsTwoTriangles()
	{
		// The corner is offset by -1,-1, so width 2 and height 3 bring the third corner to x 1, y
		// 2.
		final Batch batch = Shapes.createQuadZ(Batch.newPersistent(), 2f, 3f, 1f, 1f, new Vec3(-1f, -1f, 0f), true, null);
		assertEquals(4, batch.getNumVerticesWritten());
		assertEquals(6, batch.getNumIndicesWritten());
		// the third corner, after x and y of the first two
		assertEquals(1f, batch.vertexBuffer.get(6), 0f);
		assertEquals(2f, batch.vertexBuffer.get(7), 0f);
		// its texture coordinates follow the positions
		assertEquals(1f, batch.vertexData.getFloat(batch.texCoordOffset + 4 * 4), 0f);
		// the fixed pipeline draws it through the batch's buffers
		final RecordingGL recording = new RecordingGL(11, 0);
		batch.render(recording.gl, true, false);
		final List<String> calls = recording.take();
		// Mode 4 is triangles and type 5123 is unsigned short, so all six indices are drawn from
		// the bound element buffer at offset 0.
		assertTrue(calls.toString(), calls.contains("glDrawElements(4,6,5123,0)"));
	}
	
	@Test
	public void boundingBoxesAreTwelveEdgesOrTwelveTriangles()
	{
		final Box box = new Box(new Vec3(0f, 0f, 0f), new Vec3(1f, 2f, 3f));
		final Batch wire = Shapes.createBoundingVolume(Batch.newPersistent(), box, false, 8, null);
		// 12 edges with 2 indices each give 24, and primitive mode 1 is lines.
		assertEquals(24, wire.getNumIndicesWritten());
		assertEquals(1, wire.primitiveMode);
		final Batch solid = Shapes.createBoundingVolume(Batch.newPersistent(), box, true, 8, null);
		// 12 triangles with 3 indices each give 36.
		assertEquals(36, solid.getNumIndicesWritten());
		// the last corner is the box's maximum
		assertEquals(3f, solid.vertexBuffer.get(7 * 3 + 2), 0f);
	}
}

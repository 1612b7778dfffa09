/*
 * Tests that Mesh.useTangents splits a geometry by the handedness of its tangent frames. Both
 * triangles lie flat in z = 0 with the same normals, but the second maps its UVs mirrored. The
 * mesh therefore ends with two geometries, with tangentOrientation -1 and 1.
 */
package com.ixledex.model;

import static org.junit.Assert.assertEquals;

import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;

import org.junit.Test;

public class MeshTest
{
	/** A geometry whose UVs are mirrored on one face is split in two, one per tangent handedness. */
	@SuppressWarnings("deprecation")
	@Test
	public void mirroredUvsSplitTheGeometryByHandedness()
	{
		VertexData vertices = new VertexData();
		// Six vertices, three for each triangle. In the second triangle, u falls from 1 to 0 as x
		// grows, which flips its handedness.
		vertices.positions = new Vec3Array(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 2, 0, 0, 3, 0, 0, 2, 1, 0 });
		vertices.normals = new Vec3Array(new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 });
		vertices.texCoords = new Vec2Array(new float[] { 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 1, 1 });
		Faces faces = new Faces(2);
		faces.set(0, new int[] { 0, 1, 2 });
		faces.set(1, new int[] { 3, 4, 5 });
		Mesh mesh = new Mesh();
		mesh.addGeometry(new GeometryData(new FaceData(faces, vertices), 0));

		mesh.useTangents(new boolean[] { true });

		assertEquals(2, mesh.getNumGeometries());
		assertEquals(-1, mesh.getGeometries().get(0).getFaceData().tangentOrientation);
		assertEquals(1, mesh.getGeometries().get(1).getFaceData().tangentOrientation);
		assertEquals(1, mesh.getGeometries().get(0).getFaceData().getNumFaces());
		// The tangents are stored on the VertexData passed in, with a length matching its six
		// vertices.
		assertEquals(6, vertices.tangents.length);
	}
}

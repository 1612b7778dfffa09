/*
 * Checks Optimizer merging. Two separate one-triangle meshes share the material id "stone" and are
 * optimized with hierarchy flattening, per-material merging and empty-object removal. The result
 * must be one mesh holding a single geometry with both triangles and six vertices, and the second
 * triangle's indices must be shifted past the first mesh's vertices.
 */
package com.ixledex.model.util;

import static org.junit.Assert.assertEquals;

import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;

import org.junit.Test;

public class OptimizerTest
{
	private static Mesh triangleMesh(String name, float x)
	{
		VertexData vertices = new VertexData();
		// The corners are (x,0,0), (x+1,0,0) and (x,1,0), so the offset of 5 on the second mesh
		// keeps the two triangles apart.
		vertices.positions = new Vec3Array(new float[] { x, 0, 0, x + 1, 0, 0, x, 1, 0 });
		Faces faces = new Faces(1);
		faces.set(0, new int[] { 0, 1, 2 });
		Mesh mesh = new Mesh();
		mesh.name = name;
		// Both meshes use the same material id, which is what lets the optimizer merge them.
		mesh.addGeometry(new GeometryData(new FaceData(faces, vertices), "stone"));
		return mesh;
	}

	/** Two meshes of one material become one mesh whose geometry holds both triangles. */
	@Test
	public void meshesOfOneMaterialAreMerged()
	{
		Model model = new Model(AssetManager.create(false));
		model.addMesh(0, triangleMesh("a", 0));
		model.addMesh(0, triangleMesh("b", 5));
		Optimizer optimizer = new Optimizer();
		optimizer.setFlattenMeshHierarchy(true);
		optimizer.setMergeMeshPerMaterialId(true);
		optimizer.setRemoveEmptyObject(true);
		optimizer.optimize(model);

		assertEquals(1, model.getMeshes().size());
		Mesh mesh = model.getMeshes().get(0);
		assertEquals(1, mesh.getNumGeometries());
		assertEquals(2, mesh.getNumFaces());
		assertEquals(6, mesh.getNumVertices());
		int[] indices = mesh.getGeometries().get(0).getFaceData().faces.raw();
		// Index 3 is the first corner of the second triangle. Its vertices come after the first
		// mesh's three, so its original index 0 becomes 3.
		assertEquals(3, indices[3]);
	}
}

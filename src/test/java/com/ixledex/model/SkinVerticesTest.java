package com.ixledex.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkinVerticesTest
{
	/** Five influences, one joint twice: welded to four joints by falling weight, stored as parts of 1. */
	@Test
	public void weldedInfluencesArePackedStrongestFirstAndAddUpToOne()
	{
		SkinVertex vertex = new SkinVertex(6);
		vertex.ids = new int[] { 3, 7, 3, 9, 2, 5 };
		vertex.weights = new float[] { 0.1f, 0.3f, 0.3f, 0.1f, 0f, 0.05f };
		vertex.weld();
		assertArrayEquals(new int[] { 3, 7, 9, 5 }, vertex.ids);

		SkinVertices vertices = new SkinVertices(2);
		vertices.set(1, vertex);
		assertEquals(4, vertices.getNumWeights(1));
		assertEquals(0, vertices.getNumWeights(0));
		float sum = 0;
		for (int slot = 0; slot < 4; slot++)
			sum += vertices.getWeight(1, slot);
		assertEquals(1f, sum, 1e-6f);
		assertEquals(0.4f / 0.85f, vertices.getWeight(1, 0), 0.01f);

		// the five-joint case: only the four strongest are kept
		SkinVertex five = new SkinVertex(5);
		five.ids = new int[] { 1, 2, 3, 4, 200 };
		five.weights = new float[] { 0.1f, 0.2f, 0.3f, 0.15f, 0.25f };
		five.weld();
		vertices.set(0, five);
		assertEquals(200, vertices.getMatrixID(0, 1));
		assertArrayEquals(new int[] { 3, 200, 2, 4 }, vertices.get(0).ids);
	}
}

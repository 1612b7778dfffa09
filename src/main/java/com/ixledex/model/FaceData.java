package com.ixledex.model;

import com.ixledex.renderer.HwData;

/**
 * Faces together with the vertex data they index.
 */
public final class FaceData
{
	public final Faces faces;

	public final VertexData vertices;

	public HwData rendererData;

	/**
	 * -1 or 1 when the tangents of these faces were built for one handedness, 0 when not yet known.
	 */
	public int tangentOrientation;

	public FaceData(Faces faces, VertexData vertices)
	{
		this.faces = faces;
		this.vertices = vertices;
	}

	public final int getNumFaces()
	{
		return this.faces.getNumFaces();
	}

	public final int getNumIndices()
	{
		return this.faces.getNumIndices();
	}

	public final int getNumVertices()
	{
		return this.vertices.getNumVertices();
	}

	public final VertexData getVertices()
	{
		return this.vertices;
	}
}

package com.ixledex.model;

import java.nio.ByteBuffer;

/**
 * Packed joint influences of a vertex array: four slots per vertex, each a joint id byte and a
 * weight byte (0 to 255 for 0 to 1). The used slots of a vertex come first, by falling weight, and
 * their weights add up to 1.
 */
public final class SkinVertices implements Cloneable
{
	private static final int SLOTS = 4;

	public final int length;

	public final byte[] boneIndices;

	public final byte[] boneWeights;

	public SkinVertices(int numVertices)
	{
		this(numVertices, new byte[numVertices * SLOTS], new byte[numVertices * SLOTS]);
	}

	SkinVertices(int numVertices, byte[] boneIndices, byte[] boneWeights)
	{
		this.length = numVertices;
		this.boneIndices = boneIndices;
		this.boneWeights = boneWeights;
	}

	@Override
	public final SkinVertices clone()
	{
		return new SkinVertices(this.length, this.boneIndices.clone(), this.boneWeights.clone());
	}

	public final SkinVertex get(int v)
	{
		SkinVertex result = new SkinVertex(getNumWeights(v));
		for (int slot = 0; slot < result.ids.length; slot++)
		{
			result.ids[slot] = getMatrixID(v, slot);
			result.weights[slot] = getWeight(v, slot);
		}
		return result;
	}

	public final int getMatrixID(int v, int slot)
	{
		return this.boneIndices[v * SLOTS + slot] & 0xFF;
	}

	/**
	 * Puts the joint id bytes of all vertices, four per vertex.
	 */
	public final void getMatrixIDs(ByteBuffer dst)
	{
		dst.put(this.boneIndices);
	}

	/**
	 * The number of used slots of the vertex.
	 */
	public final int getNumWeights(int v)
	{
		int n = 0;
		while (n < SLOTS && this.boneWeights[v * SLOTS + n] != 0)
			n++;
		return n;
	}

	public final float getWeight(int v, int slot)
	{
		return (this.boneWeights[v * SLOTS + slot] & 0xFF) / 255f;
	}

	/**
	 * Puts the weight bytes of all vertices, four per vertex, in the order of getMatrixIDs.
	 */
	public final void getWeights(ByteBuffer dst)
	{
		dst.put(this.boneWeights);
	}

	/**
	 * Stores the first four influences of the vertex, their weights scaled to add up to 1. The
	 * influences should be welded first, so the four strongest are the ones kept.
	 */
	public final void set(int v, SkinVertex vertex)
	{
		int n = Math.min(SLOTS, vertex.ids.length);
		float sum = 0;
		for (int slot = 0; slot < n; slot++)
			sum += vertex.weights[slot];
		int total = 0;
		for (int slot = 0; slot < SLOTS; slot++)
		{
			int weight = (slot < n && sum > 0) ? Math.round(vertex.weights[slot] / sum * 255f) : 0;
			total += weight;
			this.boneIndices[v * SLOTS + slot] = (byte) (slot < n ? vertex.ids[slot] : 0);
			this.boneWeights[v * SLOTS + slot] = (byte) weight;
		}
		// rounding leftovers go to the first slot, so the bytes add up to 255
		if (total > 0)
			this.boneWeights[v * SLOTS] += (byte) (255 - total);
	}

	public final void set(int v, int slot, int matrixId, float weight)
	{
		this.boneIndices[v * SLOTS + slot] = (byte) matrixId;
		this.boneWeights[v * SLOTS + slot] = (byte) Math.round(weight * 255f);
	}

	/**
	 * Copies all slots of vertex srcIndex of src to vertex dstIndex.
	 */
	public final void set(SkinVertices src, int srcIndex, int dstIndex)
	{
		System.arraycopy(src.boneIndices, srcIndex * SLOTS, this.boneIndices, dstIndex * SLOTS, SLOTS);
		System.arraycopy(src.boneWeights, srcIndex * SLOTS, this.boneWeights, dstIndex * SLOTS, SLOTS);
	}

	/**
	 * Copies the vertices of src from srcStart on to this array from dstStart on.
	 */
	public final void setElements(SkinVertices src, int srcStart, int dstStart)
	{
		int count = (src.length - srcStart) * SLOTS;
		System.arraycopy(src.boneIndices, srcStart * SLOTS, this.boneIndices, dstStart * SLOTS, count);
		System.arraycopy(src.boneWeights, srcStart * SLOTS, this.boneWeights, dstStart * SLOTS, count);
	}

	public final void setMatrixID(int v, int slot, int id)
	{
		this.boneIndices[v * SLOTS + slot] = (byte) id;
	}
}

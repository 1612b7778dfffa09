package com.ixledex.model;

/**
 * A triangle list: three vertex indices per face, stored one face after the other.
 */
public final class Faces
{
	/**
	 * The number of faces; indices holds three times as many entries.
	 */
	public int count;

	public int[] indices;

	public Faces(int numFaces)
	{
		this.count = numFaces;
		this.indices = new int[numFaces * 3];
	}

	public final int getNumFaces()
	{
		return this.count;
	}

	public final int getNumIndices()
	{
		return this.count * 3;
	}

	public final int[] get(int face, int[] dst)
	{
		System.arraycopy(this.indices, face * 3, dst, 0, 3);
		return dst;
	}

	public final Face get(int face, Face dst)
	{
		int i = face * 3;
		dst.set(this.indices[i], this.indices[i + 1], this.indices[i + 2]);
		return dst;
	}

	public final void set(int face, Face src)
	{
		int i = face * 3;
		this.indices[i] = src.getIndice(0);
		this.indices[i + 1] = src.getIndice(1);
		this.indices[i + 2] = src.getIndice(2);
	}

	public final void set(int face, int[] src)
	{
		System.arraycopy(src, 0, this.indices, face * 3, 3);
	}

	/**
	 * The index array itself, not a copy.
	 */
	public final int[] raw()
	{
		return this.indices;
	}

	/**
	 * A copy of the faces from (inclusive) to to (exclusive).
	 */
	public final Faces subRegion(int from, int to)
	{
		Faces result = new Faces(to - from);
		System.arraycopy(this.indices, from * 3, result.indices, 0, result.indices.length);
		return result;
	}

}

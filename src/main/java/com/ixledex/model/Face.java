package com.ixledex.model;

/**
 * The three vertex indices of one triangle.
 */
public final class Face
{
	private final int[] indices = new int[3];

	public Face()
	{
	}

	/**
	 * @param i corner 0, 1 or 2
	 */
	public final int getIndice(int i)
	{
		return this.indices[i];
	}

	public final void set(int a, int b, int c)
	{
		this.indices[0] = a;
		this.indices[1] = b;
		this.indices[2] = c;
	}
}

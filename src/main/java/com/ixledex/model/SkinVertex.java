package com.ixledex.model;

import java.util.Arrays;

/**
 * The joint influences of one vertex before they are packed into SkinVertices: joint ids with
 * their weights.
 */
public final class SkinVertex
{
	public int[] ids;

	public float[] weights;

	public SkinVertex(int numInfluences)
	{
		this.ids = new int[numInfluences];
		this.weights = new float[numInfluences];
	}

	/**
	 * The number of influences.
	 */
	public final int a()
	{
		return this.ids.length;
	}

	/**
	 * Joins influences of the same joint by adding their weights, drops influences of weight 0 or
	 * less and orders the rest by falling weight.
	 */
	public final void weld()
	{
		int n = 0;
		int[] ids = new int[this.ids.length];
		float[] weights = new float[this.ids.length];
		for (int i = 0; i < this.ids.length; i++)
		{
			int j = 0;
			while (j < n && ids[j] != this.ids[i])
				j++;
			if (j == n)
				ids[n++] = this.ids[i];
			weights[j] += this.weights[i];
		}
		int kept = 0;
		for (int i = 0; i < n; i++)
		{
			if (weights[i] <= 0)
				continue;
			// insertion by falling weight
			int id = ids[i];
			float weight = weights[i];
			int k = kept++;
			while (k > 0 && weights[k - 1] < weight)
			{
				ids[k] = ids[k - 1];
				weights[k] = weights[k - 1];
				k--;
			}
			ids[k] = id;
			weights[k] = weight;
		}
		this.ids = Arrays.copyOf(ids, kept);
		this.weights = Arrays.copyOf(weights, kept);
	}
}

/*
 * Static float and int helpers: many wrap java.lang.Math and narrow its double result to float,
 * while others clamp, interpolate, snap to powers of two or copy sorted sets into arrays.
 */
package com.ixledex.math;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Float math helpers.
 */
public final class MathFunc
{
	/** Tolerance of {@link #isOneScale(float)}. */
	private static final float SCALE_EPSILON = 1e-5f;
	
	private MathFunc()
	{
	}
	
	public static final float abs(float a)
	{
		return a < 0f ? -a : a;
	}
	
	public static final int abs(int a)
	{
		// Negating Integer.MIN_VALUE overflows, so it comes back unchanged and still negative.
		return a < 0 ? -a : a;
	}
	
	public static final float sqrt(float a)
	{
		return (float)Math.sqrt(a);
	}
	
	/** -1, 0 or 1 */
	public static final float sign(float a)
	{
		return Math.signum(a);
	}
	
	public static final float acos(float a)
	{
		return (float)Math.acos(a);
	}
	
	public static final float cos(float a)
	{
		return (float)Math.cos(a);
	}
	
	public static final float tan(float a)
	{
		return (float)Math.tan(a);
	}
	
	public static final float exp(float a)
	{
		return (float)Math.exp(a);
	}
	
	public static final float log(float a)
	{
		return (float)Math.log(a);
	}
	
	public static final float pow(float a, float b)
	{
		return (float)Math.pow(a, b);
	}
	
	public static final float toDegrees(float rad)
	{
		return (float)Math.toDegrees(rad);
	}
	
	public static final float toRadians(float deg)
	{
		return (float)Math.toRadians(deg);
	}
	
	public static final int min(int a, int b)
	{
		return a < b ? a : b;
	}
	
	public static final int max(int a, int b)
	{
		return a > b ? a : b;
	}
	
	public static final float min(float a, float b)
	{
		return Math.min(a, b);
	}
	
	public static final float max(float a, float b)
	{
		return Math.max(a, b);
	}
	
	public static final int clamp(int value, int min, int max)
	{
		// If min exceeds max, a value below min gives min and any other value gives max.
		return value < min ? min : (value > max ? max : value);
	}
	
	public static final float clamp(float value, float min, float max)
	{
		// NaN fails both comparisons and comes back unchanged.
		return value < min ? min : (value > max ? max : value);
	}
	
	/** a at t = 0, b at t = 1 */
	public static final float interpolate(float a, float b, float t)
	{
		return a + (b - a) * t;
	}
	
	/** @return true if the scale factor is one within a small tolerance */
	public static final boolean isOneScale(float scale)
	{
		// Example: 1.000004 passes, but 1.0001 does not.
		return abs(scale - 1f) <= SCALE_EPSILON;
	}
	
	/** The power of two closest to value (the greater one on a tie); 1 for values below 1. */
	public static final int nearestPowerOfTwo(int value)
	{
		if (value <= 1)
			return 1;
		// For 12, highestOneBit(11) is 8, so high is 16 and low is 8. Since 12 - 8 equals 16 - 12,
		// the tie picks 16. For an exact power such as 8, high is 8 and wins over 4. Values above
		// 2^30 shift past the int range, and high becomes Integer.MIN_VALUE.
		int high = Integer.highestOneBit(value - 1) << 1;
		int low = high >> 1;
		return (value - low < high - value) ? low : high;
	}
	
	/** The keys in ascending order. */
	public static final float[] timeSetToArray(TreeSet<Float> set)
	{
		float[] result = new float[set.size()];
		Iterator<Float> it = set.iterator();
		// A TreeSet iterates in ascending order and its size fixes the array length, so an empty
		// set gives an empty array.
		for (int i = 0; i < result.length; i++)
			result[i] = it.next().floatValue();
		return result;
	}
	
	/** The indices in ascending order. */
	public static final int[] indiceSetToArray(TreeSet<Integer> set)
	{
		int[] result = new int[set.size()];
		Iterator<Integer> it = set.iterator();
		for (int i = 0; i < result.length; i++)
			result[i] = it.next().intValue();
		return result;
	}
}

package com.ixledex.math;

/**
 * RGB color, each channel a float from 0 to 1.
 */
public class Color3
{
	public float r, g, b;
	
	public Color3()
	{
	}
	
	public Color3(float r, float g, float b)
	{
		set(r, g, b);
	}
	
	public final Color3 set(float r, float g, float b)
	{
		this.r = r;
		this.g = g;
		this.b = b;
		return this;
	}
	
	public final Color3 set(Color3 c)
	{
		return set(c.r, c.g, c.b);
	}
	
	/**
	 * @param c r, g and b first.
	 */
	public final Color3 set(float[] c)
	{
		return set(c[0], c[1], c[2]);
	}
	
	public final Color3 setWhite()
	{
		return set(1f, 1f, 1f);
	}
	
	public final boolean isBlack()
	{
		return r == 0f && g == 0f && b == 0f;
	}
	
	/** this = c * f */
	public final Color3 multiply(Color3 c, float f)
	{
		return set(c.r * f, c.g * f, c.b * f);
	}
	
	/** Brings each channel into [min, max]. */
	public final Color3 clamp(float min, float max)
	{
		return set(MathFunc.clamp(r, min, max), MathFunc.clamp(g, min, max), MathFunc.clamp(b, min, max));
	}
	
	/** this = the absolute difference of a and b, channel by channel */
	public final Color3 distance(Color3 a, Color3 b)
	{
		return set(MathFunc.abs(a.r - b.r), MathFunc.abs(a.g - b.g), MathFunc.abs(a.b - b.b));
	}
}

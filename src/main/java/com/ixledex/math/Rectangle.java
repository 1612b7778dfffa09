package com.ixledex.math;

/**
 * Float rectangle from (x, y) to (x + width, y + height).
 */
public class Rectangle
{
	public float x, y, width, height;
	
	public final float getX2()
	{
		return x + width;
	}
	
	public final float getY2()
	{
		return y + height;
	}
}

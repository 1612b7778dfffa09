/*
 * Mutable integer pixel point whose equals and hashCode compare only x and y; clone returns a new
 * point with the same coordinates.
 */
package com.ixledex.math;

/**
 * Integer 2D point, in pixels.
 */
public class Point
{
	public int x, y;
	
	public Point()
	{
	}
	
	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public final int getX()
	{
		return x;
	}
	
	public final int getY()
	{
		return y;
	}
	
	public final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	@Override
	public Point clone()
	{
		return new Point(x, y);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Point && ((Point) obj).x == x && ((Point) obj).y == y;
	}
	
	@Override
	public int hashCode()
	{
		// (1, 0) and (0, 31) both hash to 31, and equals still tells them apart.
		return 31 * x + y;
	}
}

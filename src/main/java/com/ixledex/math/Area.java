package com.ixledex.math;

/**
 * Integer rectangle from (x, y) to (x + width, y + height), in pixels.
 */
public class Area
{
	public int x, y, width, height;
	
	public Area()
	{
	}
	
	public Area(int x, int y, int width, int height)
	{
		set(x, y, width, height);
	}
	
	public final void set(Area a)
	{
		set(a.x, a.y, a.width, a.height);
	}
	
	public void set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/** Sets the corners: x0..x1 across, y0..y1 down. */
	public final Area setPoints(int x0, int x1, int y0, int y1)
	{
		set(x0, y0, x1 - x0, y1 - y0);
		return this;
	}
	
	/** @return true if this and a overlap; neither changes */
	public final boolean intersectWith(Area a)
	{
		return x < a.x + a.width && a.x < x + width && y < a.y + a.height && a.y < y + height;
	}
	
	/**
	 * Reduces this to its overlap with a.
	 * @return true if the overlap is not empty
	 */
	public final boolean intersection(Area a)
	{
		int x0 = Math.max(x, a.x), y0 = Math.max(y, a.y);
		int x1 = Math.min(x + width, a.x + a.width), y1 = Math.min(y + height, a.y + a.height);
		set(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
		return width > 0 && height > 0;
	}
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(" + x + ", " + y + ", " + width + ", " + height + ")";
	}
}

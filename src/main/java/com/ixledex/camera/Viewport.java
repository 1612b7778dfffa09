package com.ixledex.camera;

import com.ixledex.math.Area;
import com.ixledex.math.Point;
import com.ixledex.math.Size;

/**
 * The window area a view is drawn into, in pixels from the lower-left corner.
 */
public class Viewport extends Area
{
	public Viewport()
	{
	}
	
	public Viewport(int x, int y, int width, int height)
	{
		super(x, y, width, height);
	}

	public final void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public final Point getLocation(Point out)
	{
		out.set(x, y);
		return out;
	}

	public final Size getSize(Size out)
	{
		out.set(width, height);
		return out;
	}

	public final void translate(int dx, int dy)
	{
		x += dx;
		y += dy;
	}

	/** Sets this to the bounds of a and b; an empty one (no width or height) adds nothing. */
	public final void concatenate(Viewport a, Viewport b)
	{
		if (b.width <= 0 || b.height <= 0)
			set(a.x, a.y, a.width, a.height);
		else if (a.width <= 0 || a.height <= 0)
			set(b.x, b.y, b.width, b.height);
		else
			setPoints(Math.min(a.x, b.x), Math.max(a.x + a.width, b.x + b.width), Math.min(a.y, b.y), Math.max(a.y + a.height, b.y + b.height));
	}
}

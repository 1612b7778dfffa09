package com.ixledex.camera;

import com.ixledex.math.Area;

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
}

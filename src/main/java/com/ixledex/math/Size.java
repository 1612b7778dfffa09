/*
 * Mutable integer pixel size; set overwrites both fields, and the no-argument constructor leaves
 * them 0.
 */
package com.ixledex.math;

/**
 * Integer size, in pixels.
 */
public class Size
{
	public int width, height;
	
	public Size()
	{
	}
	
	public Size(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	public final void set(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}

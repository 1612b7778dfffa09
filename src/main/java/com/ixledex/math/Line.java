package com.ixledex.math;

/**
 * Ray from an origin along a unit direction.
 */
public class Line
{
	private final Vec3 origin = new Vec3();
	private final Vec3 direction = new Vec3(0f, 0f, -1f);
	
	/** The origin itself, to read or write in place. */
	public final Vec3 getOrigin()
	{
		return origin;
	}
	
	/** The direction itself, to read or write in place. */
	public final Vec3 getDirection()
	{
		return direction;
	}
	
	/** Starts the line at origin and points it along direction, brought to unit length. */
	public final void setDirection(Vec3 origin, Vec3 direction)
	{
		this.origin.set(origin);
		this.direction.set(direction);
		this.direction.normalize();
	}
}

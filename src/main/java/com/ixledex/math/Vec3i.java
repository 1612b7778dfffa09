/*
 * Mutable integer 3D vector; clone returns a new vector with the same components.
 */
package com.ixledex.math;

/**
 * Integer 3D vector.
 */
public class Vec3i
{
	public int x, y, z;
	
	public Vec3i(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	@Override
	public Vec3i clone()
	{
		return new Vec3i(x, y, z);
	}
}

package com.ixledex.drawing;

import com.ixledex.math.Vec3;

public final class Circle extends AbstractShape
{
	final Vec3 center;
	final float radius;

	public Circle(final Vec3 center, final float radius)
	{
		this.center = center;
		this.radius = radius;
	}
}

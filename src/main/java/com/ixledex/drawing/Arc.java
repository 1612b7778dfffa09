package com.ixledex.drawing;

import com.ixledex.math.Vec3;

/**
 * A circular arc from startRad to endRad (radians, counter-clockwise from the X axis).
 */
public final class Arc extends AbstractShape
{
	final Vec3 center;
	final float radius, startRad, endRad;

	public Arc(final Vec3 center, final float radius, final float startRad, final float endRad)
	{
		this.center = center;
		this.radius = radius;
		this.startRad = startRad;
		this.endRad = endRad;
	}
}

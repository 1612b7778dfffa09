/*
 * Draws a circular arc as an open strip of CURVE_SEGMENTS + 1 points spread evenly over the
 * counter-clockwise sweep, in the plane z = center.z.
 */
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

	public final int getNumVertices()
	{
		return CURVE_SEGMENTS + 1;
	}

	@Override
	final Vec3 getPoint(final int index, final Vec3 out)
	{
		// Index 0 falls on startRad and the last index on startRad plus the sweep; equal start and
		// end angles give a full turn.
		final double a = this.startRad + sweep(this.startRad, this.endRad) * index / CURVE_SEGMENTS;
		return out.set(this.center.x + this.radius * (float)Math.cos(a), this.center.y + this.radius * (float)Math.sin(a), this.center.z);
	}
}

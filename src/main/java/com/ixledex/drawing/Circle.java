/*
 * Draws a full circle as a closed strip of CURVE_SEGMENTS points, whose last segment joins the
 * last point back to the first.
 */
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

	public final int getNumVertices()
	{
		return CURVE_SEGMENTS;
	}

	@Override
	final boolean isClosed()
	{
		return true;
	}

	@Override
	final Vec3 getPoint(final int index, final Vec3 out)
	{
		// Points start on the +X axis and step 2π/32 counter-clockwise, so none repeats the first.
		final double a = 2 * Math.PI * index / CURVE_SEGMENTS;
		return out.set(this.center.x + this.radius * (float)Math.cos(a), this.center.y + this.radius * (float)Math.sin(a), this.center.z);
	}
}

package com.ixledex.drawing;

import com.ixledex.math.Vec3;

/**
 * An elliptic arc with its major axis along X, from startRad to endRad (radians).
 */
public final class Ellipse extends AbstractShape
{
	final Vec3 center;
	final float majorLen, minorLen, startRad, endRad;

	public Ellipse(final Vec3 center, final float majorLen, final float minorLen, final float startRad, final float endRad)
	{
		this.center = center;
		this.majorLen = majorLen;
		this.minorLen = minorLen;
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
		final double a = this.startRad + sweep(this.startRad, this.endRad) * index / CURVE_SEGMENTS;
		return out.set(this.center.x + this.majorLen * (float)Math.cos(a), this.center.y + this.minorLen * (float)Math.sin(a), this.center.z);
	}
}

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
}

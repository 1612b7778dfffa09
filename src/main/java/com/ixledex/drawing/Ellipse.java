/*
 * Draws an elliptic arc as an open strip of CURVE_SEGMENTS + 1 points. Each point is taken on the
 * unrotated ellipse, then turned by axisRad about the centre.
 */
package com.ixledex.drawing;

import com.ixledex.math.Vec3;

/**
 * An elliptic arc with its major axis turned axisRad from X about its centre (counter-clockwise),
 * from startRad to endRad (radians).
 */
public final class Ellipse extends AbstractShape
{
	final Vec3 center;
	final float majorLen, minorLen, startRad, endRad, axisRad;

	public Ellipse(final Vec3 center, final float majorLen, final float minorLen, final float startRad, final float endRad, final float axisRad)
	{
		this.center = center;
		this.majorLen = majorLen;
		this.minorLen = minorLen;
		this.startRad = startRad;
		this.endRad = endRad;
		this.axisRad = axisRad;
	}

	public final int getNumVertices()
	{
		return CURVE_SEGMENTS + 1;
	}

	@Override
	final Vec3 getPoint(final int index, final Vec3 out)
	{
		// startRad and endRad are parameter angles on the unrotated ellipse; they are not the
		// points' polar angles unless majorLen equals minorLen.
		final double a = this.startRad + sweep(this.startRad, this.endRad) * index / CURVE_SEGMENTS;
		final float x = this.majorLen * (float)Math.cos(a), y = this.minorLen * (float)Math.sin(a);
		final float cos = (float)Math.cos(this.axisRad), sin = (float)Math.sin(this.axisRad);
		// With axisRad = π/2, the point (majorLen, 0) from the centre moves to (0, majorLen).
		return out.set(this.center.x + x * cos - y * sin, this.center.y + x * sin + y * cos, this.center.z);
	}
}

package com.ixledex.drawing;

import com.ixledex.math.Vec3Array;

/**
 * Separate line segments: points 0-1, 2-3, ...
 */
public final class Lines extends AbstractShape
{
	final Vec3Array pointPairs;

	public Lines(final Vec3Array pointPairs)
	{
		this.pointPairs = pointPairs;
	}
}

/*
 * Draws separate segments from point pairs: segment s runs from point 2s to point 2s + 1, so its
 * end index never wraps to the first point.
 */
package com.ixledex.drawing;

import com.ixledex.math.Vec3;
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

	public final int getNumVertices()
	{
		return this.pointPairs.length;
	}

	@Override
	final int getNumSegments()
	{
		// An odd count leaves the last point unused: 5 points give 2 segments.
		return this.pointPairs.length / 2;
	}

	@Override
	final int getSegmentStart(final int segment)
	{
		return segment * 2;
	}

	@Override
	final Vec3 getPoint(final int index, final Vec3 out)
	{
		return this.pointPairs.get(index, out);
	}
}

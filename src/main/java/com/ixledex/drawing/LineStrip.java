package com.ixledex.drawing;

import com.ixledex.math.Vec3Array;

/**
 * Connected line segments through the points, back to the first one when closed.
 */
public final class LineStrip extends AbstractShape
{
	final Vec3Array points;
	final boolean closed;

	public LineStrip(final Vec3Array points, final boolean closed)
	{
		this.points = points;
		this.closed = closed;
	}
}

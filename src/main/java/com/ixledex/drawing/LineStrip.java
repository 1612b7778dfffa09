package com.ixledex.drawing;

import com.ixledex.math.Vec3;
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

	public final int getNumVertices()
	{
		return this.points.length;
	}

	@Override
	final boolean isClosed()
	{
		return this.closed;
	}

	@Override
	final Vec3 getPoint(final int index, final Vec3 out)
	{
		return this.points.get(index, out);
	}
}

package com.ixledex.drawing;

import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;

/**
 * A 2D shape of a {@link Drawing}, drawn in one colour (white until one is set) as line segments
 * through its points: a strip from the first point to the last, back to the first one when closed.
 */
public abstract class AbstractShape implements IShape
{
	/** Segments of a curve (circle, arc, ellipse). */
	static final int CURVE_SEGMENTS = 32;

	Color4 color = Color4.white;

	public final void setColor(final Color4 color)
	{
		this.color = color;
	}

	/**
	 * Nothing switches a shape off.
	 */
	public final boolean isActive()
	{
		return true;
	}

	public final ShapeType getType()
	{
		return ShapeType.Line;
	}

	public final int getNumIndices()
	{
		return getNumSegments() * 2;
	}

	public final void fill(final Batch batch, final Mat4x4 matrix)
	{
		final int base = batch.getNumVerticesWritten();
		final int n = getNumVertices();
		final byte[] rgba = Batch.packColor(this.color);
		final Vec3 p = new Vec3();
		for (int i = 0; i < n; i++)
		{
			getPoint(i, p);
			if (matrix != null)
				matrix.multiply(p, p);
			batch.putVertex(Batch.pos(p), null, null, rgba);
		}
		for (int s = 0, segments = getNumSegments(); s < segments; s++)
		{
			final int a = getSegmentStart(s);
			batch.putIndex(base + a);
			batch.putIndex(base + (a + 1) % n);
		}
	}

	int getNumSegments()
	{
		final int n = getNumVertices();
		return n < 2 ? 0 : isClosed() ? n : n - 1;
	}

	/**
	 * The segment's first point; it ends at the next one (the first, after the last).
	 */
	int getSegmentStart(final int segment)
	{
		return segment;
	}

	boolean isClosed()
	{
		return false;
	}

	abstract Vec3 getPoint(int index, Vec3 out);

	/**
	 * The sweep from startRad to endRad counter-clockwise: a full turn when they meet.
	 */
	static float sweep(final float startRad, final float endRad)
	{
		final float sweep = endRad - startRad;
		return sweep > 0f ? sweep : sweep + (float)(2 * Math.PI);
	}
}

package com.ixledex.drawing;

import com.ixledex.math.Color4;

/**
 * A 2D shape of a {@link Drawing}, drawn in one colour.
 */
public abstract class AbstractShape
{
	Color4 color;

	public final void setColor(final Color4 color)
	{
		this.color = color;
	}
}

/*
 * Holds the grid cell, span, weight, fill and anchor settings that a layout reads for one
 * component. The settings are public fields, with chainable setters that each return the same
 * instance. ComboBox sets these fields directly on the objects returned by getConstraint.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.math.MathFunc;

public final class Constraint
{
	public int gridX, gridY;
	public short gridWidth, gridHeight;
	public float weightX, weightY;
	public boolean fillWidth, fillHeight;
	public Anchor anchor;

	public Constraint()
	{
		// Defaults to a one-cell span at the origin, with zero weight, no fill and a bottom-left
		// anchor.
		this( 0, 0, 1, 1, 0, 0, false, false, Anchor.BotLeft );
	}

	public Constraint( int gridX,
		int gridY,
		int gridWidth,
		int gridHeight,
		int weightX,
		int weightY,
		boolean fillWidth,
		boolean fillHeight,
		Anchor anchor )
	{
		this.gridX = gridX;
		this.gridY = gridY;
		// Spans are raised to at least 1 and narrowed to short, so values beyond the short range
		// wrap; the int weights widen to float.
		this.gridWidth = (short)MathFunc.max( 1, gridWidth );
		this.gridHeight = (short)MathFunc.max( 1, gridHeight );
		this.weightX = weightX;
		this.weightY = weightY;
		this.fillWidth = fillWidth;
		this.fillHeight = fillHeight;
		this.anchor = anchor;
	}

	/**
	 * Copies all nine fields from src and returns this; src must not be null.
	 */
	public final Constraint set( Constraint src )
	{
		this.gridX = src.gridX;
		this.gridY = src.gridY;
		this.gridWidth = src.gridWidth;
		this.gridHeight = src.gridHeight;
		this.weightX = src.weightX;
		this.weightY = src.weightY;
		this.fillWidth = src.fillWidth;
		this.fillHeight = src.fillHeight;
		this.anchor = src.anchor;

		return this;
	}

	public final Constraint setAnchor( Anchor anchor )
	{
		this.anchor = anchor;

		return this;
	}

	public final Constraint setFill( boolean width, boolean height )
	{
		this.fillWidth = width;
		this.fillHeight = height;

		return this;
	}

	public final Constraint setFillHeight( boolean fill )
	{
		this.fillHeight = fill;

		return this;
	}

	public final Constraint setFillWidth( boolean fill )
	{
		this.fillWidth = fill;

		return this;
	}

	public final Constraint setGrid( int x, int y )
	{
		this.gridX = x;
		this.gridY = y;

		return this;
	}

	/**
	 * Unlike the constructor, this setter and setGridWidth store the span as given, with no
	 * minimum of 1.
	 */
	public final Constraint setGridHeight( short gridHeight )
	{
		this.gridHeight = gridHeight;

		return this;
	}

	public final Constraint setGridWidth( short gridWidth )
	{
		this.gridWidth = gridWidth;

		return this;
	}

	public final Constraint setGridX( int gridX )
	{
		this.gridX = gridX;

		return this;
	}

	public final Constraint setGridY( int gridY )
	{
		this.gridY = gridY;

		return this;
	}

	public final Constraint setWeight( float x, float y )
	{
		this.weightX = x;
		this.weightY = y;

		return this;
	}

	public final Constraint setWeightX( float x )
	{
		this.weightX = x;

		return this;
	}

	public final Constraint setWeightY( float y )
	{
		this.weightY = y;

		return this;
	}
}

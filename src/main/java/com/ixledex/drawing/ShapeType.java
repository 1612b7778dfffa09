package com.ixledex.drawing;

/**
 * The primitive a shape is drawn with.
 */
public enum ShapeType
{
	/** Line segments, two indices each. */
	Line
}

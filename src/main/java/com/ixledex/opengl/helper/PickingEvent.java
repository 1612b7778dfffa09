package com.ixledex.opengl.helper;

/**
 * The input that asked for a picking pass.
 */
public enum PickingEvent
{
	Drag,
	LeftPress,
	RightPress,
	LeftClick,
	DoubleLeftClick,
	RightClick,
	DoubleRightClick,
	Move,
	/** A rectangle of the view, not a single point. */
	Area
}

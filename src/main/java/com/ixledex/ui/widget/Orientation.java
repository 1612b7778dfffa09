package com.ixledex.ui.widget;

/**
 * Direction in which a LinearLayout lines up its children: horizontal goes right, vertical up,
 * horizontalLeft left and verticalDown down.
 */
public enum Orientation
{
	horizontal, vertical, horizontalLeft, verticalDown
}

package com.ixledex.ui.widget;

/**
 * Space in pixels on each side of a box: top, left, bottom, right.
 */
public class Insets
{
	public int top, left, bottom, right;

	public Insets()
	{
	}

	public Insets(int top, int left, int bottom, int right)
	{
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public final boolean hasBorder()
	{
		return top != 0 || left != 0 || bottom != 0 || right != 0;
	}
}

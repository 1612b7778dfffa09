package com.ixledex.font;

/**
 * Rectangle covered by a text block, from (left, bottom) to (right, top), with the start of its
 * first base line.
 */
public final class TextArea
{
	public int left, bottom, right, top, baseX, baseY;

	public TextArea(int left, int bottom, int right, int top, int baseX, int baseY)
	{
		set(left, bottom, right, top, baseX, baseY);
	}

	public final void set(int left, int bottom, int right, int top, int baseX, int baseY)
	{
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.top = top;
		this.baseX = baseX;
		this.baseY = baseY;
	}

	public final int getWidth()
	{
		return right - left;
	}

	public final int getHeight()
	{
		return top - bottom;
	}
}

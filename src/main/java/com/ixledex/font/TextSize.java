package com.ixledex.font;

/**
 * Measured size of a text block in pixels: its width and height, and the ascent and descent of
 * its lines around the base line.
 */
public final class TextSize
{
	public int width, height, ascent, descent;

	public TextSize(int width, int height, int ascent, int descent)
	{
		set(width, height, ascent, descent);
	}

	public final void set(int width, int height, int ascent, int descent)
	{
		this.width = width;
		this.height = height;
		this.ascent = ascent;
		this.descent = descent;
	}
}

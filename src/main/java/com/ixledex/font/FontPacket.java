package com.ixledex.font;

import com.ixledex.math.Area;
import com.ixledex.math.Vec3;

/**
 * One text to draw: the string, its anchor and position, the clip area, the font size (-1 for the
 * font's own), its colour and layout flags. Packets are pooled, so a font must not keep them past
 * a render call.
 */
public final class FontPacket
{
	private String text;
	private Anchor anchor;
	private Vec3 pos;
	private Area clipArea;
	private int size = -1;
	private float[] color;
	private boolean align;
	private boolean wordwrap;

	public FontPacket()
	{
	}

	public FontPacket(String text, Anchor anchor, Vec3 pos)
	{
		this.text = text;
		this.anchor = anchor;
		this.pos = pos;
	}

	public final void set(String text, Anchor anchor, Vec3 pos, Area clipArea, int size, float[] color, boolean align, boolean wordwrap)
	{
		this.text = text;
		this.anchor = anchor;
		this.pos = pos;
		this.clipArea = clipArea;
		this.size = size;
		this.color = color;
		this.align = align;
		this.wordwrap = wordwrap;
	}

	public final String getText()
	{
		return text;
	}

	public final Anchor getAnchor()
	{
		return anchor;
	}

	public final Vec3 getPos()
	{
		return pos;
	}

	public final Area getClipArea()
	{
		return clipArea;
	}

	public final int getSize()
	{
		return size;
	}

	public final float[] getColor()
	{
		return color;
	}

	/** True when the text breaks into lines at the clip area's width. */
	public final boolean isWordwrap()
	{
		return wordwrap;
	}
}

package com.ixledex.font;

import com.ixledex.math.Point;
import com.ixledex.math.Size;

/**
 * Reference point of a box or a text block. The y axis points up, so Bot is the low edge.
 * LineLeft is the left end of the text base line; boxes place it like BotLeft.
 */
public enum Anchor
{
	BotLeft, BotRight, TopLeft, TopRight, Left, Right, Center, LineLeft;

	public final boolean isTopAlign()
	{
		return this == TopLeft || this == TopRight;
	}

	public final boolean isBotAlign()
	{
		return this == BotLeft || this == BotRight || this == LineLeft;
	}

	public final boolean isLeftAlign()
	{
		return this == BotLeft || this == TopLeft || this == Left || this == LineLeft;
	}

	public final boolean isRightAlign()
	{
		return this == BotRight || this == TopRight || this == Right;
	}

	/** Fraction (0, 1 or 2 halves) of the width from the left edge to this anchor. */
	private int halvesX()
	{
		return isLeftAlign() ? 0 : isRightAlign() ? 2 : 1;
	}

	/** Fraction (0, 1 or 2 halves) of the height from the bottom edge to this anchor. */
	private int halvesY()
	{
		return isBotAlign() ? 0 : isTopAlign() ? 2 : 1;
	}

	/**
	 * Offset from this anchor to the bottom-left corner of a box of the given size: a box whose
	 * anchor stands at p has its corner at p + out. TopRight of 40x20 gives (-40, -20).
	 */
	public final void getPositioningOffset(Point out, Size size)
	{
		out.set(-size.width * halvesX() / 2, -size.height * halvesY() / 2);
	}

	/**
	 * Offset of the bottom-left corner of inner when inner is placed at this anchor of outer.
	 * Center of 100x50 around 20x10 gives (40, 20).
	 */
	public final void getCenteringOffset(Point out, Size outer, Size inner)
	{
		out.set((outer.width - inner.width) * halvesX() / 2, (outer.height - inner.height) * halvesY() / 2);
	}

	/**
	 * Area that a text block of the given size covers when drawn at this anchor from the origin.
	 * LineLeft puts the base line on the origin, so the descent lies below it.
	 */
	public final void getTextArea(TextArea out, TextSize in)
	{
		int x = -in.width * halvesX() / 2;
		int y = this == LineLeft ? -in.descent : -in.height * halvesY() / 2;
		out.set(x, y, x + in.width, y + in.height, x, y + in.descent);
	}
}

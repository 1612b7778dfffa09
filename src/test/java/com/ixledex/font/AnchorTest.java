package com.ixledex.font;

import static org.junit.Assert.assertEquals;

import com.ixledex.math.Point;
import com.ixledex.math.Size;

import org.junit.Test;

public class AnchorTest
{
	@Test
	public void anchorsPlaceBoxesAndText()
	{
		final Point p = new Point();
		// a box anchored at its top right corner lies below and left of the anchor point
		Anchor.TopRight.getPositioningOffset(p, new Size(40, 20));
		assertEquals(-40, p.x);
		assertEquals(-20, p.y);
		Anchor.Center.getCenteringOffset(p, new Size(100, 50), new Size(20, 10));
		assertEquals(40, p.x);
		assertEquals(20, p.y);
		Anchor.Left.getCenteringOffset(p, new Size(100, 50), new Size(20, 10));
		assertEquals(0, p.x);
		assertEquals(20, p.y);

		// on the base line the descent hangs below the origin; the size stays the text's
		final TextArea area = new TextArea(0, 0, 0, 0, 0, 0);
		Anchor.LineLeft.getTextArea(area, new TextSize(30, 12, 9, 3));
		assertEquals(-3, area.bottom);
		assertEquals(30, area.getWidth());
		assertEquals(12, area.getHeight());
	}
}

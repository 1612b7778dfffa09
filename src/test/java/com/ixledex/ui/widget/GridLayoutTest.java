package com.ixledex.ui.widget;

import static org.junit.Assert.assertEquals;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;

import org.junit.Test;

public class GridLayoutTest
{
	private static Widget box(int width, int height)
	{
		final Widget w = new Widget();
		w.setInsets(0, 0, 0, 0);
		w.setMinSize(width, height);
		return w;
	}

	@Test
	public void linearLayoutStacksDownAndGivesWeightedRoom()
	{
		final Panel root = new Panel();
		root.setInsets(0, 0, 0, 0);
		root.setLayout(new LinearLayout(Orientation.verticalDown));
		final Widget first = box(50, 20);
		final Widget second = box(30, 10);
		second.getConstraint().setWeight(1, 1).setFill(true, false).setAnchor(Anchor.TopLeft);
		root.add(first);
		root.add(second);

		final UI ui = new UI(new Theme(), null);
		final Viewport screen = new Viewport();
		screen.set(0, 0, 200, 100);
		for (int frame = 0; frame < 4; frame++)
			ui.update(root, screen, 16);

		// the first child is at the top, at its own size
		assertEquals(0, first.getLocationXOnScreen());
		assertEquals(80, first.getLocationYOnScreen());
		assertEquals(50, first.getWidthOnScreen());
		// the weighted second child takes the rest of the width and keeps its height, at the top of its cell
		assertEquals(200, second.getWidthOnScreen());
		assertEquals(10, second.getHeightOnScreen());
		assertEquals(70, second.getLocationYOnScreen());
	}
}

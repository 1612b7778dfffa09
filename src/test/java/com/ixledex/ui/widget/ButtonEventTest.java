package com.ixledex.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;

import org.junit.Test;

public class ButtonEventTest
{
	@Test
	public void pressAndReleaseOnAButtonFireItsActionOnce()
	{
		final Panel root = new Panel();
		final Button button = new Button();
		button.setSize(40, 20);
		button.setLocation(10, 10);
		root.add(button);
		final int[] actions = { 0 };
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actions[0]++;
			}
		});
		final UI ui = new UI(new Theme(), null);
		final Viewport screen = new Viewport();
		screen.set(0, 0, 200, 100);
		ui.update(root, screen, 16);
		ui.update(root, screen, 16);

		// events arrive from the platform thread, y counted down from the top, and are handed to the
		// tree on the next update
		ui.mousePressed(new MouseEvent(null, 501, 1000, 0, 25, 79, 1, 1));
		ui.mouseReleased(new MouseEvent(null, 502, 1010, 0, 26, 79, 1, 1));
		assertEquals(0, actions[0]);
		ui.update(root, screen, 16);
		assertEquals(1, actions[0]);

		// a release away from the button is no click
		ui.mousePressed(new MouseEvent(null, 501, 2000, 0, 25, 79, 1, 1));
		ui.mouseReleased(new MouseEvent(null, 502, 2010, 0, 150, 9, 1, 1));
		ui.update(root, screen, 16);
		assertEquals(1, actions[0]);
		assertTrue(!button.isMouseDown());
	}
}

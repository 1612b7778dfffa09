/*
 * Checks that a Fader lowers its widget's opacity part of the way and then hides it, driven by UI
 * updates that pass elapsed milliseconds.
 */
package com.ixledex.ui.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.Viewport;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

import org.junit.Test;

public class FaderTest
{
	@Test
	public void faderDimsThenHidesItsWidget()
	{
		final Panel root = new Panel();
		final Widget w = new Widget();
		root.add(w);
		w.addAnimator(new Fader(100, 300));
		final UI ui = new UI(new Theme(), null);
		final Viewport screen = new Viewport();
		screen.set(0, 0, 100, 100);
		// After 200 ms the widget is still visible but partly faded.
		ui.update(root, screen, 200);
		assertTrue(w.isVisible());
		assertTrue(w.getOpacity() > 0 && w.getOpacity() < 1);
		// After 400 ms in total the widget is hidden.
		ui.update(root, screen, 200);
		assertFalse(w.isVisible());
	}
}

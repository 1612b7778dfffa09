package com.ixledex.font;

import static org.junit.Assert.assertTrue;

import com.ixledex.camera.Viewport;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypefaceFontTest
{
	@Test
	public void labelsGrowWithTheirTextInTheThemeFont()
	{
		final Theme theme = new Theme();
		theme.addFont(Theme.fontDefault, new TypefaceFont(null, 16));
		final Panel root = new Panel();
		final Label shortText = new Label("Hi");
		final Label longText = new Label("Hello, widgets");
		root.add(shortText);
		root.add(longText);
		final UI ui = new UI(theme, null);
		final Viewport screen = new Viewport();
		screen.set(0, 0, 400, 300);
		for (int frame = 0; frame < 3; frame++)
			ui.update(root, screen, 16);
		assertTrue(shortText.getHeightOnScreen() > 4);
		assertTrue(longText.getWidthOnScreen() > shortText.getWidthOnScreen());
	}
}

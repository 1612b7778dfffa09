/*
 * Reads a UI tree and a theme from inline XML and checks that both take effect. UiIO.read builds
 * widgets from their classId, sets their declared fields and links children to parents.
 * ThemeIO.read fills a Theme, whose button-default style reaches the button only once UI.update
 * runs over the tree.
 */
package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.Viewport;
import com.ixledex.io.Stream;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.LinearLayout;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.Widget;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class UiReadTest
{
	private static Stream text(String s, String path)
	{
		return new Stream(new ByteArrayInputStream(s.getBytes()), path);
	}

	@Test
	public void uiFileBuildsTheTreeAndThemeStylesApplyOnUpdate() throws Exception
	{
		final Widget root = UiIO.read(text("<ui_xml><widget classId=\".Panel\" name=\"root\">"
				+ "<layout classId=\".LinearLayout\"><field name=\"orientation\" value=\"vertical\"/></layout>"
				+ "<widget classId=\".Button\" name=\"ok\"><field name=\"size\" value=\"40,20\"/></widget>"
				+ "<widget classId=\".Slider\" name=\"volume\"/>"
				+ "</widget></ui_xml>", "test.ui.xml"), null);
		assertTrue(root instanceof Panel);
		assertTrue(((Panel)root).getLayout() instanceof LinearLayout);
		final Button ok = (Button)root.find("ok");
		// The size field 40,20 gives the button width 40.
		assertEquals(40, ok.getWidth());
		assertEquals(root, ok.getParent());
		// a game hears the declared slider's value change
		final Slider volume = (Slider)root.find("volume");
		final int[] changes = new int[1];
		volume.addChangeListener(e -> changes[0]++);
		volume.setMaximum(10);
		volume.setValue(4);
		// setMaximum and setValue together raise exactly one change event.
		assertEquals(1, changes[0]);

		final Theme theme = new Theme();
		ThemeIO.read(text("<theme><style name=\"button-default\"><field name=\"insets\" value=\"5,6,7,8\"/></style></theme>",
				"test.theme.xml"), null, theme);
		final Viewport screen = new Viewport();
		screen.set(0, 0, 100, 100);
		// The styles are applied during update, so the insets are checked only afterwards.
		new UI(theme, null).update(root, screen, 16);
		// Of the style's insets 5,6,7,8, the first value lands on top and the fourth on right.
		assertEquals(5, ok.getInsetsTop());
		assertEquals(8, ok.getInsetsRight());
	}
}

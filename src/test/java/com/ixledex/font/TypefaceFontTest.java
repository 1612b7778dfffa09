/*
 * Runs under Robolectric so that `TypefaceFont` can measure and draw text. The first test lays out
 * two labels through repeated `UI.update` calls and compares their screen sizes. The second test
 * measures "one two", uses that width as the clip width for a longer wrapped text, and reads the
 * rendered image size from the recorded `glTexImage2D` call.
 */
package com.ixledex.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.Viewport;
import com.ixledex.math.Area;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.RecordingGL;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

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
		// A label with any text must end up taller than a few pixels at size 16.
		assertTrue(shortText.getHeightOnScreen() > 4);
		assertTrue(longText.getWidthOnScreen() > shortText.getWidthOnScreen());
	}
	
	@Test
	public void wordwrapBreaksTheTextAtTheClipAreasWidth()
	{
		final TypefaceFont font = new TypefaceFont(null, 16);
		final TextSize twoWords = new TextSize(0, 0, 0, 0);
		// This width of the two words becomes the clip width below, so "three" cannot fit on the
		// first line.
		font.getTextSize(twoWords, new FontPacket("one two", Anchor.BotLeft, new Vec3()), false);
		final FontPacket packet = new FontPacket();
		packet.set("one two three", Anchor.BotLeft, new Vec3(), new Area(0, 0, twoWords.width, 100), -1, null, false, true);
		// the text is drawn into an image of its size: two lines, "one two" and "three"
		final RecordingGL rec = new RecordingGL(20, 0);
		// `RecordingGL` keeps each GL call as text, and `take` returns the calls recorded so far.
		font.render(rec.gl, new FontPacket[] { packet }, false);
		final List<String> calls = rec.take();
		final String upload = calls.stream().filter(call -> call.startsWith("glTexImage2D(")).findFirst().get();
		// Splitting the `glTexImage2D` call text on commas puts the width at field 3 and the
		// height at field 4, after the target, level and internal format. The image must be one
		// line of "one two" wide and two lines high.
		assertEquals(twoWords.width + "," + 2 * twoWords.height, upload.split(",")[3] + "," + upload.split(",")[4]);
	}
}

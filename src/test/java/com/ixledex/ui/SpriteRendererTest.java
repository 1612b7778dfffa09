/*
 * Renders a small tree of a colored button and a text label through the sprite renderer on
 * Robolectric's GL. The test then counts the batches and vertices that the renderer's profile
 * records for one frame.
 */
package com.ixledex.ui;

import static org.junit.Assert.assertEquals;

import com.ixledex.camera.Viewport;
import com.ixledex.font.TypefaceFont;
import com.ixledex.math.Color4;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.android.AndroidGL;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteRendererTest
{
	@Test
	public void aFrameDrawsTheBackgroundsThenTheText()
	{
		final Theme theme = new Theme();
		// The label's text needs a default font in the theme.
		theme.addFont(Theme.fontDefault, new TypefaceFont(null, 16));
		final Panel root = new Panel();
		final Button button = new Button();
		button.setSize(40, 20);
		button.setBackgroundColor(new Color4(0.2f, 0.3f, 0.5f, 1f));
		root.add(button);
		final Label label = new Label("Hi");
		label.setLocation(60, 10);
		root.add(label);
		final UI ui = new UI(theme, null);
		final Viewport screen = new Viewport(0, 0, 200, 100);
		// Three updates of 16 ms each let the tree lay out before the single render.
		for (int frame = 0; frame < 3; frame++)
			ui.update(root, screen, 16);

		final IGL gl = new AndroidGL(20);
		// Rendering here needs only the GL; the scene target is null.
		ui.render(new IGLApi()
		{
			@Override
			public IGL getGL()
			{
				return gl;
			}

			@Override
			public ISceneTarget getSceneTarget()
			{
				return null;
			}
		}, root, screen);
		// one batch of the button's rectangle (a quad), then one of the label's text
		assertEquals(2, ui.getSpriteRenderer().profile.getNumBatches());
		// Four vertices match the button's single quad.
		assertEquals(4, ui.getSpriteRenderer().profile.getNumVertices());
	}
}

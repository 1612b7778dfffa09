/*
 * Checks how a Sprite cut from part of a 64x32 texture gets its pixel size and its nine-slice
 * borders in texture coordinates.
 */
package com.ixledex.ui;

import static org.junit.Assert.assertEquals;

import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.widget.Insets;

import org.junit.Test;

public class SpriteTest
{
	@Test
	public void nineSliceBordersComeFromTheTextureRegion()
	{
		final Texture texture = new Texture(new TextureID("t", 1, 0x0DE1, 64, 32, 1, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No));
		// the middle half of the texture, with 4 pixel side borders and 2 pixel top and bottom ones
		final Sprite sprite = new Sprite(texture, -1, -1, 0.25f, 0f, 0.75f, 1f, new Insets(2, 4, 2, 4));
		// U runs from 0.25 to 0.75 of 64 pixels, giving 32; V covers all 32 rows.
		assertEquals(32, sprite.getWidth());
		assertEquals(32, sprite.getHeight());
		// The two side borders of 4 pixels make 8.
		assertEquals(8, sprite.getScale9Width());
		// 0.25 + 4 / 64 = 0.3125, and 0.75 - 4 / 64 = 0.6875.
		assertEquals(0.3125f, sprite.getScale9UStart(), 1e-6f);
		assertEquals(0.6875f, sprite.getScale9UEnd(), 1e-6f);
		assertEquals(1 - 2f / 32, sprite.getScale9VEnd(), 1e-6f);
	}
}

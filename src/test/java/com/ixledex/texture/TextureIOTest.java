package com.ixledex.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixledex.io.Stream;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Texture files read through the registry, as TextureList and the model readers read them: TGA
 * through Tga and PNG through AwtIO (Android's BitmapFactory).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureIOTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	
	static byte[] raw(ITexture texture)
	{
		final byte[] data = new byte[texture.getSizeInBytes(0)];
		texture.getRaw(0, 0, data);
		return data;
	}
	
	@Test
	public void readsTgaAndPngByExtension() throws Exception
	{
		// 2x1 true-color TGA, pixels stored B, G, R
		final File tga = folder.newFile("a.tga");
		Files.write(tga.toPath(), TgaTest.tga(2, 0, 0, 0, 2, 1, 24, 0, new byte[] { 3, 2, 1, 6, 5, 4 }));
		final ITexture fromTga = TextureIO.get().readTexture(new Stream(tga.getPath()));
		assertEquals(3, fromTga.getNumChannels());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, raw(fromTga));
		
		// 1x2 PNG: opaque red above half-transparent blue; textures keep the bottom row first
		final BufferedImage image = new BufferedImage(1, 2, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xFFFF0000);
		image.setRGB(0, 1, 0x800000FF);
		final File png = folder.newFile("b.png");
		ImageIO.write(image, "png", png);
		final ITexture fromPng = TextureIO.get().readTexture(new Stream(png.getPath()));
		assertEquals(1, fromPng.getWidth());
		assertEquals(2, fromPng.getHeight());
		assertEquals(4, fromPng.getNumChannels());
		final byte[] rgba = raw(fromPng);
		assertEquals(0, rgba[0]);
		assertEquals(0xFF, rgba[2] & 0xFF);
		assertEquals(0x80, rgba[3] & 0xFF);
		assertArrayEquals(new byte[] { (byte) 0xFF, 0, 0, (byte) 0xFF }, java.util.Arrays.copyOfRange(rgba, 4, 8));
	}
}

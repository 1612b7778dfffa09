package com.ixledex.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.io.Stream;
import com.ixledex.texture.format.TextureByte;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DDS codec: pixel data and compressed blocks, rows flipped between the file (top first) and
 * the texture (bottom first).
 */
public class DdsTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	
	private File write(String name, ITexture texture, boolean compress) throws IOException
	{
		final File file = folder.newFile(name);
		final TextureWriterParam param = new TextureWriterParam(new Stream(file.getPath()));
		param.useDefaultCompression = compress;
		TextureIO.get().writeTexture(param, texture);
		return file;
	}
	
	@Test
	public void writesAndReadsBackPixelsTopRowFirst() throws IOException
	{
		// 1x2 RGBA: bottom pixel 1,2,3,4, top pixel 5,6,7,8
		final byte[] pixels = { 1, 2, 3, 4, 5, 6, 7, 8 };
		final File file = write("a.dds", new TextureByte(4, 1, 2, 1, pixels.clone()), false);
		final byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals(128 + 8, bytes.length);
		// the top row comes first, stored B, G, R, A
		assertArrayEquals(new byte[] { 7, 6, 5, 8, 3, 2, 1, 4 }, Arrays.copyOfRange(bytes, 128, 136));
		final ITexture back = TextureIO.get().readTexture(new Stream(file.getPath()));
		assertEquals(4, back.getNumChannels());
		assertArrayEquals(pixels, TextureIOTest.raw(back));
		
		Files.write(file.toPath(), Arrays.copyOf(bytes, 130));
		try
		{
			new Dds().readTexture(new Stream(file.getPath()));
			fail("truncated");
		}
		catch (IOException expected)
		{
		}
	}
	
	@Test
	public void compressesBlocksAndFlipsTheirRows() throws IOException
	{
		// 4x4 RGB, white in the bottom row and black above it
		final byte[] pixels = new byte[48];
		Arrays.fill(pixels, 0, 12, (byte) 0xFF);
		final ITextureCompressed dxt1 = Dds.compress(new TextureByte(3, 4, 4, 1, pixels), Dds.DdsFormat.DXT1,
			Dds.DdsSwizzling.None, false);
		final byte[] block = TextureIOTest.raw(dxt1);
		// white and black ends; the bottom row (first) takes index 0, the others index 1
		assertArrayEquals(new byte[] { -1, -1, 0, 0, 0, 0x55, 0x55, 0x55 }, block);
		assertEquals(0xFF, dxt1.getChannel(0, 0, 0, 3, 0, 0) & 0xFF);
		assertEquals(0, dxt1.getChannel(0, 0, 0, 3, 1, 0));
		
		// two rows red, two rows blue: the two colours are the ends, and each pixel comes back as its own
		final byte[] redBlue = new byte[48];
		for (int p = 0; p < 16; p++)
			redBlue[p * 3 + (p < 8 ? 0 : 2)] = (byte) 0xFF;
		final ITextureCompressed twoColors = Dds.compress(new TextureByte(3, 4, 4, 1, redBlue), Dds.DdsFormat.DXT1,
			Dds.DdsSwizzling.None, false);
		assertEquals(Arrays.asList(255, 0, 0, 0, 0, 255), Arrays.asList(twoColors.getChannel(0, 0, 0, 1, 1, 0) & 0xFF,
			twoColors.getChannel(0, 0, 1, 1, 1, 0) & 0xFF, twoColors.getChannel(0, 0, 2, 1, 1, 0) & 0xFF,
			twoColors.getChannel(0, 0, 0, 2, 2, 0) & 0xFF, twoColors.getChannel(0, 0, 1, 2, 2, 0) & 0xFF,
			twoColors.getChannel(0, 0, 2, 2, 2, 0) & 0xFF));
		
		final File file = write("b.dds", dxt1, false);
		final byte[] bytes = Files.readAllBytes(file.toPath());
		assertArrayEquals(new byte[] { -1, -1, 0, 0, 0x55, 0x55, 0x55, 0 }, Arrays.copyOfRange(bytes, 128, 136));
		final ITexture back = TextureIO.get().readTexture(new Stream(file.getPath()));
		assertTrue(back instanceof ITextureCompressed);
		assertArrayEquals(block, TextureIOTest.raw(back));
		
		// with alpha the default compression is DXT5: alpha ends 255 and 0, then 3-bit indices
		final byte[] rgba = new byte[64];
		for (int i = 3; i < 16; i += 4)
			rgba[i] = (byte) 0xFF;
		final File dxt5 = write("c.dds", new TextureByte(4, 4, 4, 1, rgba), true);
		final byte[] alphaBlock = Arrays.copyOfRange(Files.readAllBytes(dxt5.toPath()), 128, 136);
		// flipped: the opaque row (index 0) is now the last of the four rows of 12 bits
		assertArrayEquals(new byte[] { -1, 0, 0x49, (byte) 0x92, 0x24, 0x49, 0x02, 0 }, alphaBlock);
	}
}

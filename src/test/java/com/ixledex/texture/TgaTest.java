package com.ixledex.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixledex.io.Stream;
import com.ixledex.texture.format.TextureByte;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The TGA codec: pixel depths, color maps, RLE packets, origin and bad files.
 */
public class TgaTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * A TGA file: the 18-byte header followed by body (color map, then pixels).
	 */
	static byte[] tga(int type, int mapType, int mapLength, int mapDepth, int width, int height, int depth,
		int descriptor, byte[] body)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(mapType);
		out.write(type);
		out.write(0);
		out.write(0);
		out.write(mapLength);
		out.write(0);
		out.write(mapDepth);
		out.write(new byte[4], 0, 4);
		out.write(width);
		out.write(0);
		out.write(height);
		out.write(0);
		out.write(depth);
		out.write(descriptor);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}
	
	private static ITexture read(byte[] file) throws IOException
	{
		return new Tga().readTexture(new Stream(new ByteArrayInputStream(file), "x.tga"));
	}
	
	@Test
	public void writesAndReadsBackEachDepthRawAndRle() throws IOException
	{
		// 3x2 with a run of equal pixels, so RLE writes run and raw packets
		for (int channels = 1; channels <= 4; channels++)
		{
			final byte[] pixels = new byte[6 * channels];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = (byte) (i < 3 * channels ? 7 : i * 11);
			for (boolean rle : new boolean[] { false, true })
			{
				final File file = folder.newFile(channels + "-" + rle + ".tga");
				final TextureWriterParam param = new TextureWriterParam(new Stream(file.getPath()));
				param.useDefaultCompression = rle;
				TextureIO.get().writeTexture(param, new TextureByte(channels, 3, 2, 1, pixels.clone()));
				assertEquals((channels >= 3 ? 2 : 3) + (rle ? 8 : 0), Files.readAllBytes(file.toPath())[2]);
				final ITexture back = TextureIO.get().readTexture(new Stream(file.getPath()));
				assertEquals(channels, back.getNumChannels());
				assertArrayEquals("channels " + channels + (rle ? " RLE" : ""), pixels, TextureIOTest.raw(back));
			}
		}
	}
	
	@Test
	public void readsRlePacketsTopDownAndSixteenBitPixels() throws IOException
	{
		// 3x2 RGBA stored top row first: a run of 3 (header 0x82), then a raw packet of 3 (0x02)
		final byte[] run = { (byte) 0x82, 1, 2, 3, 4 };
		final byte[] rawPacket = { 0x02, 10, 20, 30, 40, 11, 21, 31, 41, 12, 22, 32, 42 };
		final byte[] body = Arrays.copyOf(run, run.length + rawPacket.length);
		System.arraycopy(rawPacket, 0, body, run.length, rawPacket.length);
		final ITexture texture = read(tga(10, 0, 0, 0, 3, 2, 32, 0x28, body));
		assertArrayEquals(new byte[] { 30, 20, 10, 40, 31, 21, 11, 41, 32, 22, 12, 42, 3, 2, 1, 4, 3, 2, 1, 4, 3, 2, 1, 4 },
			TextureIOTest.raw(texture));
		
		// 16-bit 5-5-5 pixels (little-endian): pure red and pure blue, widened to 8 bits
		final ITexture rgb16 = read(tga(2, 0, 0, 0, 2, 1, 16, 0, new byte[] { 0x00, 0x7C, 0x1F, 0x00 }));
		assertArrayEquals(new byte[] { (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF }, TextureIOTest.raw(rgb16));
	}
	
	@Test
	public void expandsColorMappedPixels() throws IOException
	{
		// two 24-bit entries (B, G, R), then indices 1, 0, RLE: a run of two index-1 pixels
		final byte[] map = { 3, 2, 1, 6, 5, 4 };
		final byte[] raw = Arrays.copyOf(map, 8);
		raw[6] = 1;
		assertArrayEquals(new byte[] { 4, 5, 6, 1, 2, 3 }, TextureIOTest.raw(read(tga(1, 1, 2, 24, 2, 1, 8, 0, raw))));
		final byte[] rle = Arrays.copyOf(map, 8);
		rle[6] = (byte) 0x81;
		rle[7] = 1;
		assertArrayEquals(new byte[] { 4, 5, 6, 4, 5, 6 }, TextureIOTest.raw(read(tga(9, 1, 2, 24, 2, 1, 8, 0, rle))));
	}
	
	@Test
	public void rejectsBadFiles() throws IOException
	{
		final byte[] good = tga(2, 0, 0, 0, 2, 1, 24, 0, new byte[6]);
		try
		{
			read(Arrays.copyOf(good, good.length - 1));
			fail("truncated");
		}
		catch (EOFException expected)
		{
		}
		// the registry reports a file it can't read as null
		final File file = folder.newFile("short.tga");
		Files.write(file.toPath(), Arrays.copyOf(good, 20));
		assertNull(TextureIO.get().readTexture(new Stream(file.getPath())));
		
		// a run of 4 pixels in a 2-pixel image, and a color index past the map
		for (byte[] bad : new byte[][] { tga(10, 0, 0, 0, 2, 1, 24, 0, new byte[] { (byte) 0x83, 1, 2, 3 }),
			tga(1, 1, 1, 24, 2, 1, 8, 0, new byte[] { 1, 2, 3, 0, 1 }) })
		{
			try
			{
				read(bad);
				fail("accepted a bad file");
			}
			catch (IOException expected)
			{
				if (expected instanceof EOFException)
					throw expected;
			}
		}
	}
}

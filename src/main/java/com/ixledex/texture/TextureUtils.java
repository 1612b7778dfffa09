package com.ixledex.texture;

import com.ixledex.texture.format.TextureByte;

import static com.ixledex.texture.format.TextureByte.size;

/**
 * Format queries and conversions of textures in memory.
 */
public final class TextureUtils
{
	private static final int[][] ETC1_TABLES = { { 2, 8 }, { 5, 17 }, { 9, 29 }, { 13, 42 }, { 18, 60 },
		{ 24, 80 }, { 33, 106 }, { 47, 183 } };
	
	private TextureUtils()
	{
	}
	
	public static Dds.DdsFormat getFormat(ITexture texture)
	{
		return texture instanceof ITextureCompressed ? ((ITextureCompressed) texture).getFormat() : Dds.DdsFormat.NoCompression;
	}
	
	/**
	 * An 8-bit copy: compressed blocks are decoded (DXT1 and ETC1 to RGB, DXT3/5 to RGBA, ATI1 to
	 * gray, ATI2 to its two channels as gray and alpha).
	 */
	public static ITexture copy(ITexture texture)
	{
		final Dds.DdsFormat format = getFormat(texture);
		final TextureByte result = new TextureByte(texture.getNumChannels(), texture.getWidth(), texture.getHeight(),
			texture.getDepth(), texture.hasAlpha() || format == Dds.DdsFormat.ATI2, texture.getNumTextures(), texture.getNumLevels());
		if (format == Dds.DdsFormat.NoCompression)
		{
			copy(result, texture);
			return result;
		}
		final int[][] block = new int[16][4];
		final int n = texture.getNumChannels();
		for (int t = 0; t < texture.getNumTextures(); t++)
		{
			for (int level = 0; level < texture.getNumLevels(); level++)
			{
				final int w = size(texture.getWidth(), level), h = size(texture.getHeight(), level), d = size(texture.getDepth(), level);
				final byte[] src = new byte[texture.getSizeInBytes(level)];
				texture.getRaw(t, level, src);
				final byte[] dst = result.getData(t, level);
				int o = 0;
				for (int s = 0; s < d; s++)
				{
					for (int by = 0; by < h; by += 4)
					{
						for (int bx = 0; bx < w; bx += 4, o += format.blockSize)
						{
							decodeBlock(format, src, o, block);
							for (int p = 0; p < 16; p++)
							{
								final int x = bx + (p & 3), y = by + (p >> 2);
								if (x >= w || y >= h)
									continue;
								final int i = ((s * h + y) * w + x) * n;
								for (int c = 0; c < n; c++)
									dst[i + c] = (byte) block[p][c];
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Copies 8-bit src into dst of the same size, widening gray to RGB; alpha goes to alpha, or is
	 * opaque where src has none.
	 */
	public static void copy(ITexture dst, ITexture src)
	{
		final int sn = src.getNumChannels(), dn = dst.getNumChannels();
		final int sColors = src.hasAlpha() ? sn - 1 : sn, dColors = dst.hasAlpha() ? dn - 1 : dn;
		for (int t = 0; t < src.getNumTextures(); t++)
		{
			for (int level = 0; level < src.getNumLevels(); level++)
			{
				final byte[] s = new byte[src.getSizeInBytes(level)];
				src.getRaw(t, level, s);
				final byte[] d = ((TextureByte) dst).getData(t, level);
				for (int i = 0, o = 0; i < s.length; i += sn, o += dn)
				{
					for (int c = 0; c < dColors; c++)
						d[o + c] = s[i + Math.min(c, sColors - 1)];
					if (dst.hasAlpha())
						d[o + dn - 1] = src.hasAlpha() ? s[i + sn - 1] : (byte) 0xFF;
				}
			}
		}
	}
	
	/**
	 * Decodes one block to 16 RGBA pixels, row by row; a one-channel format fills red, ATI2 red
	 * and green.
	 */
	public static void decodeBlock(Dds.DdsFormat format, byte[] src, int o, int[][] out)
	{
		switch (format)
		{
			case DXT1:
				decodeColor(src, o, out, true);
				break;
			case DXT3:
				decodeColor(src, o + 8, out, false);
				for (int p = 0; p < 16; p++)
					out[p][3] = ((src[o + (p >> 1)] >> (4 * (p & 1))) & 0xF) * 17;
				break;
			case DXT5:
				decodeColor(src, o + 8, out, false);
				decodeAlpha(src, o, out, 3);
				break;
			case ATI2:
				decodeAlpha(src, o + 8, out, 1);
			case ATI1:
				decodeAlpha(src, o, out, 0);
				break;
			default:
				decodeEtc1(src, o, out);
		}
	}
	
	private static void decodeColor(byte[] src, int o, int[][] out, boolean dxt1)
	{
		final int c0 = (int) Dds.readBits(src, o, 2), c1 = (int) Dds.readBits(src, o + 2, 2);
		final int[][] palette = new int[4][4];
		Dds.from565(c0, palette[0]);
		Dds.from565(c1, palette[1]);
		for (int c = 0; c < 3; c++)
		{
			if (c0 > c1 || !dxt1)
			{
				palette[2][c] = (2 * palette[0][c] + palette[1][c]) / 3;
				palette[3][c] = (palette[0][c] + 2 * palette[1][c]) / 3;
			}
			else
			{
				palette[2][c] = (palette[0][c] + palette[1][c]) / 2;
			}
		}
		final boolean transparent = dxt1 && c0 <= c1;
		for (int i = 0; i < 4; i++)
			palette[i][3] = transparent && i == 3 ? 0 : 255;
		final long indices = Dds.readBits(src, o + 4, 4);
		for (int p = 0; p < 16; p++)
			System.arraycopy(palette[(int) (indices >>> (2 * p)) & 3], 0, out[p], 0, 4);
	}
	
	private static void decodeAlpha(byte[] src, int o, int[][] out, int channel)
	{
		final int a0 = src[o] & 0xFF, a1 = src[o + 1] & 0xFF;
		final int[] palette = new int[8];
		palette[0] = a0;
		palette[1] = a1;
		for (int i = 1; i < 7; i++)
		{
			if (a0 > a1)
				palette[i + 1] = ((7 - i) * a0 + i * a1) / 7;
			else if (i < 5)
				palette[i + 1] = ((5 - i) * a0 + i * a1) / 5;
			else
				palette[i + 1] = i == 5 ? 0 : 255;
		}
		final long indices = Dds.readBits(src, o + 2, 6);
		for (int p = 0; p < 16; p++)
			out[p][channel] = palette[(int) (indices >>> (3 * p)) & 7];
	}
	
	/**
	 * ETC1: two halves (left and right, or bottom and top when flipped), each a base color
	 * (individual 4-bit or differential 5+3-bit) moved by one of four modifiers of its table.
	 */
	private static void decodeEtc1(byte[] src, int o, int[][] out)
	{
		long bits = 0;
		for (int k = 0; k < 8; k++)
			bits = bits << 8 | (src[o + k] & 0xFF);
		final boolean diff = (bits >>> 33 & 1) != 0, flip = (bits >>> 32 & 1) != 0;
		final int[][] base = new int[2][3];
		for (int c = 0; c < 3; c++)
		{
			if (diff)
			{
				final int v = (int) (bits >>> (59 - 8 * c)) & 31;
				final int dv = ((int) (bits >>> (56 - 8 * c)) & 7) << 29 >> 29;
				base[0][c] = v << 3 | v >> 2;
				base[1][c] = (v + dv) << 3 | (v + dv) >> 2;
			}
			else
			{
				base[0][c] = ((int) (bits >>> (60 - 8 * c)) & 15) * 17;
				base[1][c] = ((int) (bits >>> (56 - 8 * c)) & 15) * 17;
			}
		}
		for (int p = 0; p < 16; p++)
		{
			final int x = p & 3, y = p >> 2;
			final int half = flip ? y >> 1 : x >> 1;
			final int table = (int) (bits >>> (37 - 3 * half)) & 7;
			final int bit = x * 4 + y;
			final int m = (int) (bits >>> (16 + bit) & 1) << 1 | (int) (bits >>> bit & 1);
			final int mod = (m & 1) == 0 ? ETC1_TABLES[table][0] : ETC1_TABLES[table][1];
			for (int c = 0; c < 3; c++)
				out[p][c] = Math.max(0, Math.min(255, base[half][c] + (m >= 2 ? -mod : mod)));
			out[p][3] = 255;
		}
	}

	/** The 8-bit pixels of the first texture's top level, decoded when compressed. */
	private static byte[] pixels(ITexture texture, int t)
	{
		final ITexture bytes = texture instanceof TextureByte ? texture : copy(texture);
		final byte[] data = new byte[bytes.getSizeInBytes(0)];
		bytes.getRaw(t, 0, data);
		return data;
	}
	
	/**
	 * A copy scaled to the given size (one level): bilinear across x and y, nearest slice in z.
	 */
	public static ITexture resize(ITexture texture, int width, int height, int depth)
	{
		final int n = texture.getNumChannels(), sw = texture.getWidth(), sh = texture.getHeight(), sd = texture.getDepth();
		final TextureByte result = new TextureByte(n, width, height, depth, texture.hasAlpha(), texture.getNumTextures(), 1);
		for (int t = 0; t < texture.getNumTextures(); t++)
		{
			final byte[] src = pixels(texture, t), dst = result.getData(t, 0);
			for (int z = 0, o = 0; z < depth; z++)
			{
				final int sz = Math.min(sd - 1, z * sd / depth);
				for (int y = 0; y < height; y++)
				{
					final float fy = Math.max(0, (y + 0.5f) * sh / height - 0.5f);
					final int y0 = Math.min(sh - 1, (int) fy), y1 = Math.min(sh - 1, y0 + 1);
					final float ay = fy - y0;
					for (int x = 0; x < width; x++, o += n)
					{
						final float fx = Math.max(0, (x + 0.5f) * sw / width - 0.5f);
						final int x0 = Math.min(sw - 1, (int) fx), x1 = Math.min(sw - 1, x0 + 1);
						final float ax = fx - x0;
						for (int c = 0; c < n; c++)
						{
							final float top = (src[((sz * sh + y0) * sw + x0) * n + c] & 0xFF) * (1 - ax) + (src[((sz * sh + y0) * sw + x1) * n + c] & 0xFF) * ax;
							final float bottom = (src[((sz * sh + y1) * sw + x0) * n + c] & 0xFF) * (1 - ax) + (src[((sz * sh + y1) * sw + x1) * n + c] & 0xFF) * ax;
							dst[o + c] = (byte) Math.round(top * (1 - ay) + bottom * ay);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * A copy with fewer channels: the leading ones, or (leading false) the leading ones but the last
	 * plus the alpha channel, as 4 to 2 gives gray and alpha.
	 */
	public static ITexture reduce(ITexture texture, int numChannels, boolean leading)
	{
		final int n = texture.getNumChannels();
		final boolean alpha = !leading && texture.hasAlpha();
		final TextureByte result = new TextureByte(numChannels, texture.getWidth(), texture.getHeight(), texture.getDepth(), alpha, texture.getNumTextures(), 1);
		for (int t = 0; t < texture.getNumTextures(); t++)
		{
			final byte[] src = pixels(texture, t), dst = result.getData(t, 0);
			for (int i = 0, o = 0; i < src.length; i += n, o += numChannels)
			{
				for (int c = 0; c < numChannels; c++)
					dst[o + c] = src[i + (alpha && c == numChannels - 1 ? n - 1 : c)];
			}
		}
		return result;
	}
	
	/** A copy with an opaque alpha channel added. */
	public static ITexture addAlphaChannel(ITexture texture)
	{
		final TextureByte result = new TextureByte(texture.getNumChannels() + 1, texture.getWidth(), texture.getHeight(), texture.getDepth(), true, texture.getNumTextures(), 1);
		copy(result, texture instanceof TextureByte && texture.getNumLevels() == 1 ? texture : resize(texture, texture.getWidth(), texture.getHeight(), texture.getDepth()));
		return result;
	}
	
	/** Writes the first channel of src into the alpha channel of dst (an 8-bit texture of the same size). */
	public static void copyRToA(ITexture dst, ITexture src)
	{
		final int dn = dst.getNumChannels(), sn = src.getNumChannels();
		for (int t = 0; t < dst.getNumTextures(); t++)
		{
			final byte[] s = pixels(src, Math.min(t, src.getNumTextures() - 1)), d = ((TextureByte) dst).getData(t, 0);
			for (int i = 0, o = 0; o < d.length; i += sn, o += dn)
				d[o + dn - 1] = s[i];
		}
	}
	
	/** One cube map of the six faces (same size and channels), in the order given. */
	public static ITexture cubemap(ITexture[] faces)
	{
		final ITexture first = faces[0];
		final TextureByte result = new TextureByte(first.getNumChannels(), first.getWidth(), first.getHeight(), first.getDepth(), first.hasAlpha(), faces.length, 1);
		for (int t = 0; t < faces.length; t++)
		{
			final byte[] src = pixels(faces[t], 0);
			System.arraycopy(src, 0, result.getData(t, 0), 0, src.length);
		}
		return result;
	}
}

package com.ixledex.texture.format;

import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;

/**
 * A texture of 8 bits per channel: gray, gray and alpha, RGB or RGBA, tightly packed, rows
 * bottom to top, slices one after another.
 */
public final class TextureByte implements ITexture
{
	private final int numChannels, width, height, depth, numTextures, numLevels;
	private final boolean alpha;
	/** one array per texture and level: [texture * numLevels + level] */
	private final byte[][] data;
	private TextureID.RgbMode rgbMode;
	private TextureID.AlphaMode alphaMode;
	
	/**
	 * One texture of one level that keeps the given array.
	 */
	public TextureByte(int numChannels, int width, int height, int depth, byte[] data)
	{
		this.numChannels = numChannels;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.numTextures = 1;
		this.numLevels = 1;
		this.alpha = numChannels == 2 || numChannels == 4;
		this.data = new byte[][] { data };
	}
	
	/**
	 * Zero-filled levels; alpha says whether the last channel is alpha.
	 */
	public TextureByte(int numChannels, int width, int height, int depth, boolean alpha, int numTextures, int numLevels)
	{
		this.numChannels = numChannels;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.numTextures = numTextures;
		this.numLevels = numLevels;
		this.alpha = alpha;
		this.data = new byte[numTextures * numLevels][];
		for (int i = 0; i < data.length; i++)
			data[i] = new byte[getSizeInBytes(i % numLevels)];
	}
	
	public static final int size(int size, int level)
	{
		return Math.max(1, size >> level);
	}
	
	/**
	 * The array of one texture and level itself, to fill or read in place.
	 */
	public byte[] getData(int texture, int level)
	{
		return data[texture * numLevels + level];
	}
	
	/**
	 * Mirrors every slice of every level left to right and/or bottom to top.
	 */
	public void flip(boolean horizontal, boolean vertical)
	{
		if (!horizontal && !vertical)
			return;
		for (int i = 0; i < data.length; i++)
		{
			final int level = i % numLevels;
			final int w = size(width, level), h = size(height, level);
			final byte[] src = data[i], dst = new byte[src.length];
			final int row = w * numChannels;
			for (int s = 0; s < src.length; s += row * h)
			{
				for (int y = 0; y < h; y++)
				{
					final int from = s + y * row, to = s + (vertical ? h - 1 - y : y) * row;
					if (!horizontal)
					{
						System.arraycopy(src, from, dst, to, row);
						continue;
					}
					for (int x = 0; x < w; x++)
						System.arraycopy(src, from + x * numChannels, dst, to + (w - 1 - x) * numChannels, numChannels);
				}
			}
			data[i] = dst;
		}
	}
	
	@Override
	public int getWidth()
	{
		return width;
	}
	
	@Override
	public int getHeight()
	{
		return height;
	}
	
	@Override
	public int getDepth()
	{
		return depth;
	}
	
	@Override
	public int getNumChannels()
	{
		return numChannels;
	}
	
	@Override
	public int getNumTextures()
	{
		return numTextures;
	}
	
	@Override
	public int getNumLevels()
	{
		return numLevels;
	}
	
	@Override
	public boolean hasAlpha()
	{
		return alpha;
	}
	
	/**
	 * Found in level 0 unless set: Rgb when a pixel's channels differ, else BlackWhite when every
	 * value is 0 or 255, else Grey.
	 */
	@Override
	public TextureID.RgbMode getRgbMode(int alphaTestThreshold)
	{
		if (rgbMode != null)
			return rgbMode;
		final int colors = alpha ? numChannels - 1 : numChannels;
		boolean blackWhite = true;
		for (int t = 0; t < numTextures; t++)
		{
			final byte[] d = getData(t, 0);
			for (int i = 0; i < d.length; i += numChannels)
			{
				for (int c = 1; c < colors; c++)
					if (d[i + c] != d[i])
						return TextureID.RgbMode.Rgb;
				blackWhite &= d[i] == 0 || d[i] == (byte) 0xFF;
			}
		}
		return blackWhite ? TextureID.RgbMode.BlackWhite : TextureID.RgbMode.Grey;
	}
	
	/**
	 * Found in level 0 unless set: No without alpha or when all of it is opaque, AlphaTest when
	 * every value is either below the threshold or opaque, else AlphaBlend.
	 */
	@Override
	public TextureID.AlphaMode getAlphaMode(int alphaTestThreshold)
	{
		if (alphaMode != null)
			return alphaMode;
		if (!alpha)
			return TextureID.AlphaMode.No;
		boolean opaque = true;
		for (int t = 0; t < numTextures; t++)
		{
			final byte[] d = getData(t, 0);
			for (int i = numChannels - 1; i < d.length; i += numChannels)
			{
				final int a = d[i] & 0xFF;
				if (a == 0xFF)
					continue;
				if (a >= alphaTestThreshold)
					return TextureID.AlphaMode.AlphaBlend;
				opaque = false;
			}
		}
		return opaque ? TextureID.AlphaMode.No : TextureID.AlphaMode.AlphaTest;
	}
	
	@Override
	public void setChannelMode(TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode)
	{
		this.rgbMode = rgbMode;
		this.alphaMode = alphaMode;
	}
	
	@Override
	public int getSizeInBytes(int level)
	{
		return size(width, level) * size(height, level) * size(depth, level) * numChannels;
	}
	
	@Override
	public void getRaw(int texture, int level, byte[] dest)
	{
		final byte[] src = getData(texture, level);
		System.arraycopy(src, 0, dest, 0, src.length);
	}
	
	@Override
	public int getChannel(int texture, int level, int channel, int x, int y, int z)
	{
		final int w = size(width, level), h = size(height, level);
		return getData(texture, level)[((z * h + y) * w + x) * numChannels + channel];
	}
}

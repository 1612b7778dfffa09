package com.ixledex.texture.format;

import com.ixledex.texture.Dds;
import com.ixledex.texture.ITextureCompressed;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureUtils;

/**
 * A texture of 4x4 blocks of a compressed format (DXT, ATI or ETC1), rows of blocks bottom to top.
 */
public final class TextureCompressed implements ITextureCompressed
{
	private final Dds.DdsFormat format;
	private final int width, height, depth, numTextures, numLevels;
	/** one array per texture and level: [texture * numLevels + level] */
	private final byte[][] data;
	private TextureID.RgbMode rgbMode;
	private TextureID.AlphaMode alphaMode;
	
	public TextureCompressed(Dds.DdsFormat format, int width, int height, int depth, int numTextures, int numLevels)
	{
		this.format = format;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.numTextures = numTextures;
		this.numLevels = numLevels;
		this.data = new byte[numTextures * numLevels][];
		for (int i = 0; i < data.length; i++)
			data[i] = new byte[getSizeInBytes(i % numLevels)];
	}
	
	/**
	 * The array of one texture and level itself, to fill or read in place.
	 */
	public byte[] getData(int texture, int level)
	{
		return data[texture * numLevels + level];
	}
	
	@Override
	public Dds.DdsFormat getFormat()
	{
		return format;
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
		return format.numChannels;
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
		return format.numChannels == 4;
	}
	
	/**
	 * As set, else Grey for one channel and Rgb for more.
	 */
	@Override
	public TextureID.RgbMode getRgbMode(int alphaTestThreshold)
	{
		if (rgbMode != null)
			return rgbMode;
		return format.numChannels == 1 ? TextureID.RgbMode.Grey : TextureID.RgbMode.Rgb;
	}
	
	/**
	 * As set, else AlphaBlend for the formats with alpha.
	 */
	@Override
	public TextureID.AlphaMode getAlphaMode(int alphaTestThreshold)
	{
		if (alphaMode != null)
			return alphaMode;
		return hasAlpha() ? TextureID.AlphaMode.AlphaBlend : TextureID.AlphaMode.No;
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
		final int blocksX = (Math.max(1, width >> level) + 3) >> 2, blocksY = (Math.max(1, height >> level) + 3) >> 2;
		return blocksX * blocksY * Math.max(1, depth >> level) * format.blockSize;
	}
	
	@Override
	public void getRaw(int texture, int level, byte[] dest)
	{
		final byte[] src = getData(texture, level);
		System.arraycopy(src, 0, dest, 0, src.length);
	}
	
	/**
	 * Decodes the block that holds the pixel.
	 */
	@Override
	public int getChannel(int texture, int level, int channel, int x, int y, int z)
	{
		final int w = Math.max(1, width >> level), h = Math.max(1, height >> level);
		final int blocksX = (w + 3) >> 2, blocksY = (h + 3) >> 2;
		final int[][] block = new int[16][4];
		TextureUtils.decodeBlock(format, getData(texture, level), ((z * blocksY + (y >> 2)) * blocksX + (x >> 2)) * format.blockSize, block);
		return (byte) block[(y & 3) * 4 + (x & 3)][channel];
	}
}

package com.ixledex.texture;

/**
 * Image data held in memory: one or more textures (the six faces of a cube map), each with its
 * mipmap levels. Level 0 is the full size; rows run bottom to top.
 */
public interface ITexture
{
	int getWidth();
	
	int getHeight();
	
	int getDepth();
	
	int getNumChannels();
	
	/**
	 * @return 6 for a cube map, else 1.
	 */
	int getNumTextures();
	
	int getNumLevels();
	
	boolean hasAlpha();
	
	/**
	 * How the color channels are used, as set by {@link #setChannelMode} or else found in the data.
	 */
	TextureID.RgbMode getRgbMode(int alphaTestThreshold);
	
	/**
	 * How the alpha channel is used: alpha values below the threshold count as cut out.
	 */
	TextureID.AlphaMode getAlphaMode(int alphaTestThreshold);
	
	void setChannelMode(TextureID.RgbMode rgbMode, TextureID.AlphaMode alphaMode);
	
	/**
	 * @return Size of one texture at the given mipmap level.
	 */
	int getSizeInBytes(int level);
	
	/**
	 * Copies the bytes of one texture at one mipmap level into dest.
	 */
	void getRaw(int texture, int level, byte[] dest);
	
	/**
	 * @return One channel of one pixel as stored (a byte value: mask it with 0xff).
	 */
	int getChannel(int texture, int level, int channel, int x, int y, int z);
}

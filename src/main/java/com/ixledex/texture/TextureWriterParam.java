package com.ixledex.texture;

import com.ixledex.io.Stream;

/**
 * What and how to write: the destination and the compression settings of the format.
 */
public final class TextureWriterParam
{
	public final Stream stream;
	/** The format's own compression: RLE for TGA, DXT1/DXT5 for DDS. */
	public boolean useDefaultCompression;
	/** DDS: ETC1 in place of DXT1 for textures without alpha. */
	public boolean openGLEsCompression;
	public boolean useLzmaCompression;
	public byte[] encryptionKey;
	/** DDS: the format to write, or null to choose it from the other settings. */
	public Dds.DdsFormat ddsFormat;
	
	public TextureWriterParam(Stream stream)
	{
		this.stream = stream;
	}
}

package com.ixledex.texture;

/**
 * A texture whose levels hold blocks of a compressed format, as the GPU takes them.
 */
public interface ITextureCompressed extends ITexture
{
	Dds.DdsFormat getFormat();
}

package com.ixledex.texture;

import com.ixledex.io.Stream;

import java.io.IOException;

/**
 * A texture file codec. {@link TextureIO} creates one through its no-arg constructor for each
 * query and picks it by the stream's name.
 */
public interface ITextureIO
{
	String[] getExtensions(boolean reading);
	
	boolean isReadSupported(Stream stream);
	
	boolean isWriteSupported(Stream stream);
	
	ITexture readTexture(Stream stream) throws IOException;
	
	void writeTexture(TextureWriterParam param, ITexture texture) throws IOException;
}

package app.render;

import com.ixledex.io.Stream;
import com.ixledex.model.reader.bonzai.TexReader;
import com.ixledex.model.writer.bonzai.TexWriter;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureWriterParam;

import java.io.IOException;

/**
 * The engine's own TEX files (a DDS wrapped with optional LZMA and encryption): reading goes to
 * the model package's TexReader and writing to its TexWriter.
 */
public final class FallbackTextureIO implements ITextureIO
{
	private final ITextureIO reader = new TexReader(), writer = new TexWriter();
	
	@Override
	public String[] getExtensions(boolean reading)
	{
		return new String[] { "tex" };
	}
	
	@Override
	public boolean isReadSupported(Stream stream)
	{
		return reader.isReadSupported(stream);
	}
	
	@Override
	public boolean isWriteSupported(Stream stream)
	{
		return writer.isWriteSupported(stream);
	}
	
	@Override
	public ITexture readTexture(Stream stream) throws IOException
	{
		return reader.readTexture(stream);
	}
	
	@Override
	public void writeTexture(TextureWriterParam param, ITexture texture) throws IOException
	{
		writer.writeTexture(param, texture);
	}
}

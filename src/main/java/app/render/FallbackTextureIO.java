package app.render;

import com.ixledex.io.Stream;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.TextureWriterParam;

import java.io.IOException;

/**
 * The engine's own TEX files (a DDS wrapped with optional LZMA and encryption): reading goes to
 * the model package's TexReader and writing to its TexWriter, both found by name as TextureIO
 * finds its optional codecs, so TEX is handled once they are built.
 */
public final class FallbackTextureIO implements ITextureIO
{
	private static final String READER = "com.ixledex.model.reader.bonzai.TexReader";
	private static final String WRITER = "com.ixledex.model.writer.bonzai.TexWriter";
	
	private static ITextureIO create(String className)
	{
		try
		{
			return (ITextureIO) Class.forName(className).newInstance();
		}
		catch (Throwable ignored)
		{
			return null;
		}
	}
	
	private final ITextureIO reader = create(READER), writer = create(WRITER);
	
	@Override
	public String[] getExtensions(boolean reading)
	{
		return (reading ? reader : writer) == null ? new String[0] : new String[] { "tex" };
	}
	
	@Override
	public boolean isReadSupported(Stream stream)
	{
		return reader != null && reader.isReadSupported(stream);
	}
	
	@Override
	public boolean isWriteSupported(Stream stream)
	{
		return writer != null && writer.isWriteSupported(stream);
	}
	
	@Override
	public ITexture readTexture(Stream stream) throws IOException
	{
		if (reader == null)
			throw new IOException("No TEX reader.");
		return reader.readTexture(stream);
	}
	
	@Override
	public void writeTexture(TextureWriterParam param, ITexture texture) throws IOException
	{
		if (writer == null)
			throw new IOException("No TEX writer.");
		writer.writeTexture(param, texture);
	}
}

/*
 * Reads TEX textures as DDS data behind a TEX header. The flag byte reuses the JMF flags and adds
 * two more: one for optional RGB and alpha mode bytes, and a no-flip bit. The DDS header is read
 * directly, and only the remaining data goes through JmfReader.wrapIs. Writing always fails.
 */
package com.ixledex.model.reader.bonzai;

import com.ixledex.IxleDex;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureWriterParam;

import java.io.IOException;

public final class TexReader extends Dds
{
	public static final String TEX_EXT = "tex";
	
	/**
	 * Set by read and consulted by isAllowFlip, so it reflects the last texture this instance
	 * read.
	 */
	private boolean noFlip;

	@Override
	protected final boolean isAllowFlip()
	{
		return !noFlip;
	}
	
	@Override
	public final boolean isReadSupported(Stream stream)
	{
		return TEX_EXT.equalsIgnoreCase(stream.getExtension());
	}
	
	@Override
	public final boolean isWriteSupported(Stream stream)
	{
		return false; 
	}
	
	@Override
	protected final byte[] read(Stream stream, DdsHeader header) throws IOException
	{
		ByteInputStream is = new ByteInputStream(stream);
		
		try
		{
			is.open();

			byte header2[] = new byte[4];
			is.readBytes(header2, 0, 4);
			
			int ver = header2[3] & 0xff;
			boolean lzma = (ver&JmfReader.VERSION_LZMA) != 0;
			boolean xor = (ver&JmfReader.VERSION_XOR) != 0;
			boolean cbc = (ver&JmfReader.VERSION_CBC) != 0;
			boolean modes = (ver&JmfReader.VERSION_TEX_MODES) != 0;
			this.noFlip = (ver&JmfReader.VERSION_TEX_NOFLIP) != 0;
			
			// The 0xe0 mask allows flag bits up to 0x10, so 0x18 passes and 0x20 fails.
			if (header2[0] != 'T' || header2[1] != 'E' || header2[2] != 'X' || (ver & 0xe0) != 0 || (xor && cbc))
			{
				throw new IOException("Invalid header");
			}

			if (modes)
			{
				// Each mode byte picks an enum constant by ordinal; the two bytes come before the
				// DDS header.
				header.rgb = TextureID.RgbMode.values()[is.readByte() & 0xff];
				header.alpha = TextureID.AlphaMode.values()[is.readByte() & 0xff];
			}
			
			header.read(is);
			
			// The key always comes from IxleDex for encoded data, never from reader settings.
			byte[] key = ((xor || cbc) ? (IxleDex.get().requestKey(stream)) : null);
			return JmfReader.wrapIs(is.getInputStream(), lzma, xor, cbc, key, null).readFully();
		}
		finally
		{
			is.close();
		}
	}
	
	@Override
	protected final void write(TextureWriterParam param, DdsHeader header, ITexture texture, byte[] decompressed) throws IOException
	{
		throw new IOException();
	}
}

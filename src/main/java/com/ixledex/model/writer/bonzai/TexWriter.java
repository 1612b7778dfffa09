/*
 * A write-only Dds subclass: textures whose stream extension is "TEX" in any case are saved as a
 * plain header (format name, flag byte, two channel-mode bytes and the DDS header), followed by
 * the pixel data sent through the packed stream from JmfWriter.wrapOS. Reading is refused and
 * flipping is disabled.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.IxleDex;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.Stream;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureWriterParam;

import java.io.IOException;
import java.io.OutputStream;

public final class TexWriter extends Dds
{
	//#########################################################################
	//# C: Public Constants
	//#########################################################################

	public static final String TEX_EXT = "TEX";

	//#########################################################################
	//# M: Protected Methods
	//#########################################################################


	@Override
	protected final boolean isAllowFlip (  )
	{
		return false;
	}


	@Override
	public final boolean isReadSupported ( final Stream file )
	{
		return false;
	}

	@Override
	public final boolean isWriteSupported ( final Stream file )
	{
		return (file.getExtension().toUpperCase().equals(TEX_EXT));
	}

	@Override
	protected final byte[] read ( final Stream pStream, final DdsHeader pHeader ) throws IOException
	{
		throw new IOException();
	}


	@Override
	protected final void storeChannelModes ( final ITexture pTexture, final ITexture pReadTexture )
	{
		// Channel modes are computed against the alpha-test threshold from the global settings.
		final int lKeyThreshold = IxleDex.get().getTextureAlphaTestTreshold();
		pTexture.setChannelMode(pReadTexture.getRgbMode(lKeyThreshold), pReadTexture.getAlphaMode(lKeyThreshold));
	}


	@Override
	protected final void write ( final TextureWriterParam pParameter, final DdsHeader pHeader, final ITexture pTexture, final byte[] pData ) throws IOException
	{
		final OutputStream lUnpackedOS = pParameter.stream.openOut();
		final OutputStream lPackedOS;
		boolean lWrapped = false;
		try {
			// Flags 24 = 0x08 | 0x10, the bits of JmfWriter's VERSION_TEX_MODES and
			// VERSION_TEX_NOFLIP; if wrapOS throws, the raw stream is closed here because no
			// wrapper holds it yet.
			lPackedOS = JmfWriter.wrapOS(lUnpackedOS, TEX_EXT, pParameter.useLzmaCompression, pParameter.encryptionKey, 24);
			lWrapped = true;
		} finally {
			if (!lWrapped) {
				lUnpackedOS.close();
			}
		}
		// The channel modes and DDS header go to the raw stream, after the wrapOS header and
		// before any packed bytes, so only the pixel data is compressed or encrypted.
		final ByteOutputStream lOut = new ByteOutputStream(lUnpackedOS);
		try {
			// write channel modes
			final int lKeyThreshold = IxleDex.get().getTextureAlphaTestTreshold();
			// Each mode is stored as its enum ordinal in one byte, so reordering those enum
			// constants changes the file contents.
			lOut.writeByte((byte)(pTexture.getRgbMode(lKeyThreshold).ordinal()));
			lOut.writeByte((byte)(pTexture.getAlphaMode(lKeyThreshold).ordinal()));

			pHeader.write(lOut);
			try {
				lPackedOS.write(pData);
			} finally {
				lPackedOS.close();
			}
		} finally {
			lOut.close();
		}
	}
}

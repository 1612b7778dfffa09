/*
 * Textures are prepared first. The archive then gets a "model.jmf" entry holding the bytes
 * produced by JmfWriter.write, followed by one entry per texture stream that TextureWriter
 * reports.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a model and its textures as ZIP archive.
 */
public final class JmaWriter implements IModelWriter
{
	@Override
	public final void write ( final Model pModel, final ModelWriterSettings pSettings ) throws IOException
	{
		//---------------------------------------
		// Process Textures
		//---------------------------------------
		pSettings.preProcessBeforeTexture(pModel);
		final TextureWriter lTexWriter = TextureWriter.create(pSettings, pModel, false, -1);
		pSettings.preProcessAfterTexture(pModel);


		//---------------------------------------
		// Write Archive
		//---------------------------------------
		final Stream lStream = pSettings.stream;
		final ZipOutputStream lZIP = new ZipOutputStream(lStream.openOut());
		try {
			pSettings.fireStreamAccess_(lStream);

			// The model entry is deflated only when compression is on and LZMA is off, so LZMA
			// output is stored as is; for example, compressed=true with lzma=true gives
			// NO_COMPRESSION here.
			if ( pSettings.compressed && !pSettings.lzmaCompression ) {
				lZIP.setLevel(Deflater.BEST_COMPRESSION);
			} else {
				lZIP.setLevel(Deflater.NO_COMPRESSION);
			}
			lZIP.putNextEntry(new ZipEntry("model.jmf"));
			// The JMF bytes go to memory first, so closing the wrapper chain ends at this buffer
			// and the archive stays open for the next entries.
			final ByteArrayOutputStream lModelBytes = new ByteArrayOutputStream();
			final OutputStream lModelOS = JmfWriter.write(pModel, pSettings, lModelBytes);
			lModelOS.close();
			lModelBytes.writeTo(lZIP);

			// Texture entries follow the compressed setting alone, whatever the LZMA setting is.
			if ( pSettings.compressed ) {
				lZIP.setLevel(Deflater.BEST_COMPRESSION);
			} else {
				lZIP.setLevel(Deflater.NO_COMPRESSION);
			}

			for ( final Map.Entry<String, Stream> lTextureEntry : lTexWriter.getTextures() ) {
				final String lTextureName = lTextureEntry.getKey();
				final Stream lTextureStream = lTextureEntry.getValue();
				try {
					lTextureStream.open();
					lZIP.putNextEntry(new ZipEntry(lTextureName));
					lTextureStream.copyTo(lZIP);
				} catch (final Throwable pError) {
					// A failing texture is logged and skipped, and the remaining textures and the
					// archive are still written.
					Log.printStack(pError);
				} finally {
					lTextureStream.close();
				}
			}
		} finally {
			lZIP.close();
		}
	}
}

/*
 * Writes a Model as a "JMF" stream: a plain header made of the format name and a flag byte, then
 * the model bytes, optionally encrypted with a key and LZMA-compressed. wrapOS builds that stream
 * chain and is also used by the motion, light and texture writers; the static write fills it with
 * a model. The public write first prepares textures, optionally moves motion-bearing animations
 * into separate .jaf files through JafWriter, then writes the remaining model and finally waits
 * for the texture writer.
 */
package com.ixledex.model.writer.bonzai;

import app.render.LongKeyOutputStream;
import app.render.ShortKeyOutputStream;

import com.ixledex.animation.Animation;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.model.writer.WriterSettings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

public final class JmfWriter implements IModelWriter
{
	//#########################################################################
	//# C: Protected Constants
	//#########################################################################

	protected static final int VERSION_TEX_MODES  = 0x0008;
	/**
	 * Header flag bits placed above the bits wrapOS sets itself (1, 2 and 4); 0x08 + 0x10 = 24,
	 * the flags TexWriter passes.
	 */
	protected static final int VERSION_TEX_NOFLIP = 0x0010;

	//#########################################################################
	//# M: Protected Methods
	//#########################################################################

	/**
	 * Wrapps the given unpacked output stream with packed streams and writes
	 * the file header
	 *
	 * @param pUnpackedOS uncompressed output
	 * @param pEncryptionKey encryption key, or null for no encryption
	 * @return compressed and/or encrypted output
	 * @throws IOException if the header cannot be written or LZMA is not available
	 */
	protected static final OutputStream wrapOS ( final OutputStream pUnpackedOS, final String pFormat, final boolean pLzmaCompression, final byte[] pEncryptionKey, final int pFlags ) throws IOException
	{
		OutputStream lPackedOS, lEncryptedOS;
		int lFlags;

		// The innermost buffer sits on the raw stream and the cipher and LZMA layers stack above
		// it, giving Buffered(LZMA(cipher(Buffered(raw)))) when both options are on.
		lPackedOS = new BufferedOutputStream(pUnpackedOS);
		lFlags = pFlags;
		if (pEncryptionKey != null) {
			// Keys of up to 0x0400 (1024) bytes take the short-key stream and set flag 4; a
			// 1025-byte key takes the long-key stream and sets flag 2.
			if (pEncryptionKey.length <= 0x0400) {
				lEncryptedOS = new ShortKeyOutputStream(lPackedOS, pEncryptionKey);
				lFlags |= 4;
			} else {
				lEncryptedOS = new LongKeyOutputStream(lPackedOS, pEncryptionKey);
				lFlags |= 2;
			}
		} else {
			lEncryptedOS = lPackedOS;
		}
		if (pLzmaCompression) {
			try {
				// LZMA is loaded by reflection, so its library is needed only when LZMA is
				// requested; any failure to load or construct it is rethrown as an IOException.
				final Class<?> lLzma = Class.forName("net.contrapunctus.lzma.LzmaOutputStream");
				final Constructor<?> lLzmaConst = lLzma.getDeclaredConstructor(OutputStream.class);
				final OutputStream lLzmaOS = (OutputStream)lLzmaConst.newInstance(lEncryptedOS);
				lPackedOS = lLzmaOS;
				lFlags |= 1;
			} catch ( final Throwable pError ) {
				throw ParserUtils.toIOException("net.contrapunctus.lzma.LzmaOutputStream not available", pError);
			}
		} else {
			lPackedOS = lEncryptedOS;
		}

		// write header
		pUnpackedOS.write(pFormat.toUpperCase().getBytes());
		// The header is written straight to the raw stream, bypassing cipher and compressor, so
		// the flag byte tells a reader which layers to undo. For example, format "jmf" with LZMA
		// and a 16-byte key gives the bytes "JMF" followed by 0x05.
		pUnpackedOS.write(lFlags & 0x00FF);

		return new BufferedOutputStream(lPackedOS);
	}

	protected static final OutputStream write ( final Model pModel, final ModelWriterSettings pSettings, final OutputStream pOS ) throws IOException
	{
		final OutputStream lPackedOS = wrapOS(pOS, "JMF", pSettings.lzmaCompression, pSettings.key, 0);

		final ByteOutputStream lBOS = new ByteOutputStream(lPackedOS);
		pModel.write(lBOS);
		// Flushed but left open; the callers shown here close it after this call returns.
		lPackedOS.flush();
		return lPackedOS;
	}

	//#########################################################################
	//# M: Interface Implementations
	//#########################################################################

	@Override
	public final void write ( final Model pModel, final ModelWriterSettings pSettings ) throws IOException
	{
		//---------------------------------------
		// Process Textures
		//---------------------------------------
		pSettings.preProcessBeforeTexture(pModel);
		final TextureWriter lTexWriter = TextureWriter.create(pSettings, pModel, true, -1);
		pSettings.preProcessAfterTexture(pModel);


		//---------------------------------------
		// Write File
		//---------------------------------------
		final Stream lStream = pSettings.stream;
		final OutputStream lUnpackedOS = lStream.openOut();
		try {
			pSettings.fireStreamAccess_(lStream);

			// extract motions
			if (pSettings.motionsDir != null) {
				Animation lAnimation;
				Motion    lMotion;
				// Iterates backwards because removeAnimation(i) shifts the later indices, and
				// walking down keeps every index not yet visited valid.
				for (int i = pModel.getNumAnimations() - 1; i >= 0; i--) {
					lAnimation = pModel.getAnimation(i);
					lMotion = Utils.extractMotion(pModel, lAnimation);
					// Only animations for which Utils.extractMotion returns a motion are moved
					// out; the others stay in the model.
					if (lMotion != null) {
						// remove from model
						pModel.removeAnimation(i);
						// create motion file
						final String      lName         = new Stream(lAnimation.name).getName();
						final Stream      lMotionStream = new Stream(pSettings.motionsDir.getPath(), lName + ".jaf");
						final WriterSettings lMotionSettings      = new WriterSettings();
						lMotionSettings.stream           = lMotionStream;
						lMotionSettings.lzmaCompression  = pSettings.lzmaCompression;
						lMotionSettings.key              = pSettings.key;
						try {
							new JafWriter().write(lMotion, lMotionSettings);
							pSettings.motionsOut.add(lMotionSettings.stream);
						} catch ( final Throwable pError ) {
							// A failed motion write is logged, its stream is not added to
							// motionsOut, and the model write continues.
							Log.printStack(pError);
						}
					}
				}

				Utils.removeMotions(pModel);
			}

			final OutputStream lPackedOS = write(pModel, pSettings, lUnpackedOS);
			lPackedOS.close();
		} finally {
			lUnpackedOS.close();
		}

		// Waits for texture output only after the model file is closed, so any asynchronous
		// texture work overlaps the model write.
		lTexWriter.waitAsync();
	}
}

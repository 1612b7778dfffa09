/*
 * Serializes a Motion into a stream headed "JAF", through the compression and encryption chain
 * that JmfWriter.wrapOS builds from the settings' LZMA flag and key. The static write fills any
 * caller-supplied stream and leaves the packed stream open. The instance write opens the settings
 * stream, runs the static write, then closes the packed chain and, in every case, the raw stream.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.io.ByteOutputStream;
import com.ixledex.model.Motion;
import com.ixledex.model.writer.WriterSettings;

import java.io.IOException;
import java.io.OutputStream;

public final class JafWriter
{
	//#########################################################################
	//# M: Protected Methods
	//#########################################################################

	protected static final OutputStream write ( final Motion pMotion, final WriterSettings pSettings, final OutputStream pOS ) throws IOException
	{
		final OutputStream lPackedOS = JmfWriter.wrapOS(pOS, "JAF", pSettings.lzmaCompression, pSettings.key, 0);

		final ByteOutputStream lBOS = new ByteOutputStream(lPackedOS);
		pMotion.write(lBOS);
		// Flushing pushes bytes still held in the outer buffer down the chain; closing is left to
		// the caller.
		lPackedOS.flush();
		return lPackedOS;
	}

	//#########################################################################
	//# M: Public Methods
	//#########################################################################

	public final void write ( final Motion pMotion, final WriterSettings pSettings ) throws IOException
	{
		final OutputStream lUnpackedOS = pSettings.stream.openOut();
		try {
			final OutputStream lPackedOS = write(pMotion, pSettings, lUnpackedOS);
			lPackedOS.close();
		} finally {
			lUnpackedOS.close();
		}
	}
}

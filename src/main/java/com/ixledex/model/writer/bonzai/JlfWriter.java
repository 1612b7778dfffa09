/*
 * Serializes a Lights set into a stream headed "JLF", through the compression and encryption chain
 * that JmfWriter.wrapOS builds from the settings' LZMA flag and key. The static write fills any
 * caller-supplied stream and leaves the packed stream open. The instance write opens the settings
 * stream, runs the static write, then closes the packed chain and, in every case, the raw stream.
 */
package com.ixledex.model.writer.bonzai;

import com.ixledex.io.ByteOutputStream;
import com.ixledex.light.Lights;
import com.ixledex.model.writer.WriterSettings;

import java.io.IOException;
import java.io.OutputStream;

public final class JlfWriter
{
	//#########################################################################
	//# M: Protected Methods
	//#########################################################################

	protected static final OutputStream write (final Lights pLights, final WriterSettings pSettings, final OutputStream pOS ) throws IOException
	{
		final OutputStream lPackedOS = JmfWriter.wrapOS(pOS, "JLF", pSettings.lzmaCompression, pSettings.key, 0);

		final ByteOutputStream lBOS = new ByteOutputStream(lPackedOS);
		pLights.write(lBOS);
		// Flushing pushes bytes still held in the outer buffer down the chain; closing is left to
		// the caller.
		lPackedOS.flush();
		return lPackedOS;
	}

	//#########################################################################
	//# M: Public Methods
	//#########################################################################

	public final void write (final Lights pLights, final WriterSettings pSettings) throws IOException
	{
		final OutputStream lUnpackedOS = pSettings.stream.openOut();
		try {
			final OutputStream lPackedOS = write(pLights, pSettings, lUnpackedOS);
			lPackedOS.close();
		} finally {
			lUnpackedOS.close();
		}
	}
}

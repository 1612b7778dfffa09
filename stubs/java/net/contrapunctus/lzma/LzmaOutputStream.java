/*
 * Stand-in for the LZMA encoder stream that the engine loads by name
 * ("net.contrapunctus.lzma.LzmaOutputStream") to write LZMA-packed JMF/JAF/JLF/TEX files. It hands on to
 * org.tukaani:xz's LZMAOutputStream (.lzma format, size unknown, with an end marker), which
 * LZMA.LzmaInputStream reads back.
 */
package net.contrapunctus.lzma;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class LzmaOutputStream extends FilterOutputStream
{
	private final OutputStream packed;

	public LzmaOutputStream(OutputStream out) throws IOException
	{
		super(new LZMAOutputStream(out, new LZMA2Options(), -1));
		packed = out;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	/**
	 * LZMA cannot flush within a stream: flush ends the packed stream (end marker) and flushes the
	 * stream below, so every byte is out before the caller writes past it (JMA's next zip entry).
	 */
	@Override
	public void flush() throws IOException
	{
		((LZMAOutputStream)out).finish();
		packed.flush();
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}
}

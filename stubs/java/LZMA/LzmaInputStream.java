/*
 * Stand-in for the standalone LZMA decoder that the engine loads by name ("LZMA.LzmaInputStream") to read
 * LZMA-packed JMF/JAF/JLF/TEX files. It hands on to org.tukaani:xz's LZMAInputStream (.lzma format),
 * the format net.contrapunctus.lzma.LzmaOutputStream (its stand-in beside) writes.
 */
package LZMA;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

public class LzmaInputStream extends FilterInputStream
{
	public LzmaInputStream(InputStream in) throws IOException
	{
		super(new LZMAInputStream(in));
	}
}

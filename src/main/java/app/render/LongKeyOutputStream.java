package app.render;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the stream that encrypts the engine's key-protected files (JMF, JAF, JLF, TEX). Encrypted
 * content is not supported in this build: no cipher is written here, and creating the stream refuses
 * with an IOException. Unencrypted files do not use this class.
 */
public final class LongKeyOutputStream extends OutputStream
{
    public LongKeyOutputStream(OutputStream stream, byte[] key) throws IOException
    {
        throw new IOException("Encrypted output is not supported: no key stream is available in this build");
    }

    @Override
    public void write(int b) throws IOException
    {
        throw new IOException("Encrypted output is not supported");
    }
}

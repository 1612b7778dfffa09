package app.render;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the stream that decrypts the engine's key-protected files (JMF, JAF, JLF, TEX). Encrypted
 * content is not supported in this build: no cipher is written here, and creating the stream refuses
 * with an IOException. Unencrypted files do not use this class.
 */
public final class CbcInputStream extends InputStream
{
    public CbcInputStream(InputStream stream, byte[] key) throws IOException
    {
        throw new IOException("Encrypted input is not supported: no key stream is available in this build");
    }

    @Override
    public int read() throws IOException
    {
        throw new IOException("Encrypted input is not supported");
    }
}

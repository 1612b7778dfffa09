/*
 * Base writer settings holding the output stream, LZMA flag and key, with a clone that copies the
 * stream when present and shares the key array.
 */
package com.ixledex.model.writer;

import com.ixledex.io.Stream;

public class WriterSettings implements Cloneable {
    public Stream   stream                      = null;
    public boolean  lzmaCompression             = false;
    public byte[]   key                         = null;

    @Override
    public WriterSettings clone () {
        final WriterSettings result = new WriterSettings();
        result.stream = (stream == null) ? null : stream.clone();
        result.lzmaCompression = lzmaCompression;
        result.key = key;
        return result;
    }
}

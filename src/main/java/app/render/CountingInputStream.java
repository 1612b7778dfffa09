/*
 * Wraps an input stream and mirrors the number of bytes consumed into the position of an
 * associated Stream. Each read or skip advances that position by the count it actually returns.
 * Closing writes -1 to the position and then closes the wrapped stream. mark, reset, available and
 * markSupported are forwarded to the wrapped stream and leave the recorded position unchanged.
 */
package app.render;

import com.ixledex.io.Stream;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {

    public CountingInputStream(final Stream stream, final InputStream wrapped) {
        this.stream = stream;
        this.wrapped = wrapped;
    }

    private Stream stream;
    private final InputStream wrapped;

    @Override
    public final int available() throws IOException {
        return wrapped.available();
    }

    @Override
    public final void close() throws IOException {
        // Position -1 is written before the wrapped close, so it is set even if that close throws.
        Stream.setPosition(stream, -1L);
        wrapped.close();
    }

    @Override
    public final synchronized void mark(int readlimit) {
        wrapped.mark(readlimit);
    }

    @Override
    public final boolean markSupported() {
        return wrapped.markSupported();
    }

    @Override
    public final int read() throws IOException {
        final int b = wrapped.read();
        // read() returns the byte value, so one byte was consumed unless end of stream
        if (b >= 0) {
            Stream.setPosition(stream, Stream.getPosition(stream) + 1);
        }
        return b;
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        final int num = wrapped.read(buffer);
        // Only positive counts move the position; end of stream (-1) and 0 leave it as it is. For
        // example, reading 512 bytes at position 100 moves it to 612.
        if (num > 0) {
            Stream.setPosition(stream, Stream.getPosition(stream) + num);
        }
        return num;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        final int num = wrapped.read(buffer, offset, length);
        if (num > 0) {
            Stream.setPosition(stream, Stream.getPosition(stream) + num);
        }
        return num;
    }

    @Override
    public final synchronized void reset() throws IOException {
        wrapped.reset();
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        final long skipped = wrapped.skip(byteCount);
        // skip may return 0 or fewer bytes than requested, so only the count actually skipped is
        // added.
        if (skipped > 0) {
            Stream.setPosition(stream, Stream.getPosition(stream) + skipped);
        }
        return skipped;
    }
}

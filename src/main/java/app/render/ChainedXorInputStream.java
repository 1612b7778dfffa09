/*
 * Wraps an input stream and decodes it one key-length block at a time. Each block is XORed with
 * the key and bit-reversed as a whole, and full blocks after the first are also XORed with the
 * previous block's raw input bytes. fillBuffer refills outBuffer only after all its decoded bytes
 * are consumed, and read, skip and available all work from readPos and bufferedCount.
 */
package app.render;

import java.io.IOException;
import java.io.InputStream;

public final class ChainedXorInputStream extends InputStream
{
    public ChainedXorInputStream(InputStream inputStream, byte[] key)
    {
        this.source = inputStream;
        this.key = key;
        // All buffers share the key's length, which is the block size; an empty key gives
        // zero-length blocks, so every read reports end of stream.
        inBuffer = new byte[key.length];
        prevBlock = new byte[key.length];
        outBuffer = new byte[key.length];
        readPos = 0;
        bufferedCount = 0;
        blockCount = 0;
    }

    /**
     * Mirrors the bit order of one byte: bit 0 moves to bit 7, bit 1 to bit 6, and so on, so 0x01
     * becomes 0x80.
     */
    private static final byte reverseBits(byte x)
    {
        return (byte)((x & 1) << 7 | ((x & 2) << 5 | ((x & 4) << 3 | ((x & 8) << 1 | ((x & 16) >> 1 | ((x & 32) >> 3 | ((x & 64) >> 5 | (x & 128) >> 7)))))));
    }

    /**
     * Returns at once while decoded bytes remain; otherwise it reads until a full block or the end
     * of the source, since one source read may return fewer bytes than asked.
     */
    private final void fillBuffer() throws IOException
    {
        if (bufferedCount > 0)
        {
            return;
        }

        for (bufferedCount = 0; bufferedCount < inBuffer.length;)
        {
            final int read = source.read(inBuffer, bufferedCount, inBuffer.length - bufferedCount);
            if (read < 0)
            {
                break;
            }
            bufferedCount += read;
        }

        final int len = bufferedCount;
        // The first block and a short final block skip the chaining step; a full later block n
        // becomes reverse(in_n XOR key) XOR in_(n-1).
        if (blockCount == 0 || len < inBuffer.length)
        {
            xorBlock(outBuffer, inBuffer, key, len);
            reverseBlock(outBuffer, outBuffer, len);
        }
        else
        {
            xorBlock(outBuffer, inBuffer, key, len);
            reverseBlock(outBuffer, outBuffer, len);
            xorBlock(outBuffer, outBuffer, prevBlock, len);
        }
        // prevBlock keeps the raw input rather than the decoded output, because the next block's
        // chaining uses raw bytes.
        System.arraycopy(inBuffer, 0, prevBlock, 0, len);
        readPos = 0;
        ++blockCount;
    }

    /**
     * Reverses the block as one bit string: byte order is swapped end to end and each byte's bits
     * are mirrored. With len 5, bytes 0 and 4 swap, 1 and 3 swap, and byte 2 stays in place with
     * its bits mirrored. Both bytes of a pair are read before either is written, so dst may be
     * src.
     */
    private static final void reverseBlock(byte[] dst, byte[] src, int len)
    {
        final int hi_len = len / 2;
        for (int hi_i = 0; hi_i < hi_len; ++hi_i)
        {
            final int lo_i = len - 1 - hi_i;
            byte hi_b = src[hi_i];
            byte lo_b = src[lo_i];

            byte tmp = reverseBits(hi_b);
            dst[hi_i] = reverseBits(lo_b);
            dst[lo_i] = tmp;
        }

        if (len % 2 == 1)
        {
            dst[hi_len] = reverseBits(src[hi_len]);
        }
    }

    private static final void xorBlock(byte[] dst, byte[] src0, byte[] src1, int len)
    {
        for (int i = 0; i < len; ++i)
        {
            dst[i] = (byte)(src0[i] ^ src1[i]);
        }
    }

    @Override
    public final int available() throws IOException
    {
        // Adds the decoded bytes still buffered to what the source reports; the source's value is
        // returned unchanged only when neither is positive.
        final int xReady = bufferedCount;
        final int sReady = source.available();

        if (sReady <= 0 && xReady <= 0)
        {
            return sReady;
        }
        else
        {
            return (xReady <= 0 ? 0 : xReady) + (sReady <= 0 ? 0 : sReady);
        }
    }

    @Override
    public final void close() throws IOException
    {
        source.close();
    }

    @Override
    public final int read() throws IOException
    {
        fillBuffer();
        final int ret;
        if (bufferedCount == 0)
        {
            ret = -1;
        }
        else
        {
            // Masking yields 0 to 255, so a decoded 0xFF byte is not mistaken for the -1
            // end-of-stream value.
            ret = outBuffer[readPos++] & 0xff;
            --bufferedCount;
        }
        return ret;
    }

    @Override
    public final int read(byte[] buff, int dstOffs, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }

        int totalRead = 0;
        for (; len > 0;)
        {
            fillBuffer();
            if (bufferedCount == 0)
            {
                break;
            }

            // Copies as much as both the current block and the request allow, refilling across
            // blocks; len 10 with block size 4 copies 4, 4, then 2.
            int maxReq = len <= bufferedCount ? len : bufferedCount;
            System.arraycopy(outBuffer, readPos, buff, dstOffs, maxReq);
            totalRead += maxReq;
            len -= maxReq;
            dstOffs += maxReq;
            bufferedCount -= maxReq;
            readPos += maxReq;
        }

        return totalRead == 0 ? -1 : totalRead;
    }

    @Override
    public final long skip(long n) throws IOException
    {
        if (n == 0L)
        {
            return 0L;
        }

        int totalSkipped = 0;
        for (; n > 0L;)
        {
            fillBuffer();
            if (bufferedCount == 0)
            {
                break;
            }

            // Skipped bytes are still read and decoded, because each later block chains on the
            // previous raw block.
            int maxSkip = n <= bufferedCount ? (int)n : bufferedCount;
            totalSkipped += maxSkip;
            n -= maxSkip;
            bufferedCount -= maxSkip;
            readPos += maxSkip;
        }

        return totalSkipped == 0 ? -1L : totalSkipped;
    }

    private final InputStream source;
    private final byte[] inBuffer;
    private final byte[] outBuffer;
    private final byte[] key;
    private final byte[] prevBlock;
    private int readPos;
    /**
     * Decoded bytes left in outBuffer; zero makes the next read call refill.
     */
    private int bufferedCount;
    /**
     * Counts filled blocks; zero marks the first block, which is not chained.
     */
    private int blockCount;
}

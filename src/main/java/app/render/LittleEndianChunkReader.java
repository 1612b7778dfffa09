/*
 * Reads little-endian chunks while counting bytes against each chunk's limit, with bulk readers
 * for float, short and int arrays. Overruns throw IOException, and readChunkHeader starts every
 * chunk at position 6.
 */
package app.render;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteOrder;

public final class LittleEndianChunkReader implements Closeable
{
  public final ByteInputStream input;

  public LittleEndianChunkReader(Stream source)
  {
    input = new ByteInputStream(source, ByteOrder.LITTLE_ENDIAN);
  }

  private static void checkChunkSpace(ChunkState chunk, int bytes) throws IOException
  {
    // A limit of 0 means no bound; otherwise a read reaching past the limit, such as 4 bytes at
    // position 8 of a limit of 10, throws.
    if (chunk.limit > 0 && (chunk.position + bytes) > chunk.limit) {
      throw new IOException("Chunk space exceed");
    }
  }

  public final int readUnsignedByte(ChunkState chunk) throws IOException
  {
    checkChunkSpace(chunk, 1);
    chunk.position += 1;
    int value = input.readByte();
    value = value & 255;

    return value;
  }

  public final int readUnsignedShort(ChunkState chunk) throws IOException
  {
    checkChunkSpace(chunk, 2);
    chunk.position += 2;
    int value = input.readShort();
    value = value & 65535;

    return value;
  }

  public final int readInt(ChunkState chunk) throws IOException
  {
    checkChunkSpace(chunk, 4);
    chunk.position += 4;
    return input.readInt();
  }

  public final float readFloat(ChunkState chunk) throws IOException
  {
    checkChunkSpace(chunk, 4);
    chunk.position += 4;
    return input.readFloat();
  }

  public final void readFloats(ChunkState chunk, float[] buffer) throws IOException
  {
    // The whole array is checked and counted at once, so a too-large array fails before any byte
    // is read.
    int bytes = buffer.length * 4;
    checkChunkSpace(chunk, bytes);
    chunk.position += bytes;
    input.readFloats(buffer, 0, buffer.length);
  }

  public final void readUnsignedShorts(ChunkState chunk, int[] indexBuffer) throws IOException
  {
    int bytes = indexBuffer.length * 2;
    checkChunkSpace(chunk, bytes);
    chunk.position += bytes;

    short[] buffer = new short[indexBuffer.length];
    input.readShorts(buffer, 0, buffer.length);

    for (int i = 0; i < buffer.length; i++) {
      // Masking turns each signed short into 0 to 65535, so a short of -1 becomes 65535.
      indexBuffer[i] = (0xFFFF & buffer[i]);
    }
  }

  public final void readInts(ChunkState chunk, long[] indexBuffer) throws IOException
  {
    int bytes = indexBuffer.length * 4;
    checkChunkSpace(chunk, bytes);
    chunk.position += bytes;

    for (int i = 0; i < indexBuffer.length; i++) {
      // Values are widened from int without masking, so 0xFFFFFFFF is stored as -1, not
      // 4294967295.
      indexBuffer[i] = input.readInt();
    }
  }

  /**
   * Reads up to the first zero byte with no padding; with no zero in 256 bytes, all 256 bytes
   * become the string.
   */
  public final String readString(ChunkState chunk) throws IOException
  {
    byte[] buffer = new byte[256];

    for (int i = 0; i < 256; i++) {
      buffer[i] = (byte) readUnsignedByte(chunk);

      if (buffer[i] == 0) {
        return new String(buffer, 0, i);
      }
    }

    return new String(buffer);
  }

  @Override
  public final void close() throws IOException
  {
    input.close();
  }

  /**
   * The header is a 2-byte type, then a 4-byte limit, read while the limit is still 0, so no bound
   * applies. Position ends at 6, so the limit counts these header bytes. A failed read, as at the
   * end of the data, throws.
   */
  public final ChunkState readChunkHeader() throws IOException
  {
    ChunkState hdr = new ChunkState();

    hdr.position = 0;

    hdr.type = readUnsignedShort(hdr);

    hdr.limit = readInt(hdr);

    return hdr;
  }

  public static final class ChunkState
  {
    int limit = 0;
    int position = 0;
    public int type;

    ChunkState()
    {
    }
  }
}

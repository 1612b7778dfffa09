/*
 * Reads big-endian chunked data while keeping a byte count for each chunk, so reads past a chunk's
 * declared end fail. A form header has a four-character tag and a 4-byte size, and a sub-chunk
 * header has a tag and a 2-byte size; both ends count the header bytes. Reads inside a child chunk
 * move only the child's count, so advancePosition must add it to the parent once the child has
 * been consumed, usually after skipRemaining.
 */
package app.render;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteOrder;

public final class BigEndianChunkReader implements Closeable
{
  public final ByteInputStream input;

  public BigEndianChunkReader(Stream source)
  {
    input = new ByteInputStream(source, ByteOrder.BIG_ENDIAN);
  }

  /**
   * An end of 0 means no bound, which lets headers be read before their size is known. For
   * example, with end 10 and position 8, a 4-byte read would reach 12 and throws.
   */
  private static void checkChunkSpace(FormChunk chunk, int bytes)
  {
    if (chunk.end > 0 && (chunk.position + bytes) > chunk.end) {
      throw new RuntimeException("Chunk space exceed");
    }
  }

  /**
   * After skipRemaining the child's position equals its end, so the parent moves past the whole
   * child, header included.
   */
  public static void advancePosition(FormChunk parent, FormChunk child)
  {
    parent.position += child.position;
  }

  private int readUnsignedByte(FormChunk chunk) throws IOException
  {
    checkChunkSpace(chunk, 1);
    chunk.position += 1;
    int value = input.readByte();
    // Masking drops sign extension, so a byte of -1 becomes 255.
    value = value & 255;

    return value;
  }

  public final int readUnsignedShort(FormChunk chunk) throws IOException
  {
    checkChunkSpace(chunk, 2);
    chunk.position += 2;
    int value = input.readShort();
    value = value & 65535;

    return value;
  }

  /**
   * Always reads four bytes and counts four, whatever the buffer's length; the buffer needs room
   * for at least four.
   */
  public final void readBytes(FormChunk chunk, byte[] buffer) throws IOException
  {
    checkChunkSpace(chunk, 4);
    chunk.position += 4;

    input.readBytes(buffer, 0, 4);
  }

  public final int readInt(FormChunk chunk) throws IOException
  {
    checkChunkSpace(chunk, 4);
    chunk.position += 4;
    return input.readInt();
  }

  public final float readFloatBits(FormChunk chunk) throws IOException
  {
    int value = readInt(chunk);
    return Float.intBitsToFloat(value);
  }

  // A leading 0xFF byte marks a value that continues in the next short
  public final int readVariableInt(FormChunk chunk) throws IOException
  {
    int count = readUnsignedShort(chunk);

    // A first short of 0xFF01 followed by 0x0203 yields 0x010203 (66051); any first short whose
    // high byte is not 0xFF is returned as is.
    if ((count & 0xFF00) == 65280) {
      count = count & 255;

      int bits = 16;
      count <<= bits;

      int arg = readUnsignedShort(chunk) & 65535;
      count |= arg;
    }
    return count;
  }

  // Strings are zero-terminated and padded to an even length
  public final String readString(FormChunk chunk) throws IOException
  {
    byte[] buffer = new byte[256];

    for (int i = 0; i < 256; i++) {
      buffer[i] = (byte) readUnsignedByte(chunk);

      if (buffer[i] == 0) {
        // With i bytes plus the terminator, an even i leaves an odd count, so one padding byte is
        // read and must be zero.
        if (i % 2 == 0) {
          int zero = readUnsignedByte(chunk);
          if (zero != 0) {
            throw new RuntimeException("The byte read should be 0.");
          }
        }

        return new String(buffer, 0, i);
      }
    }

    // With no terminator in 256 bytes, all 256 bytes become the string and reading stops there.
    return new String(buffer);
  }

  public final void skipRemaining(FormChunk chunk) throws IOException
  {
    // Reading byte by byte keeps the position count in step, ending with position equal to end.
    int remaining = chunk.end - chunk.position;
    for (int i = 0; i < remaining; i++)
      readUnsignedByte(chunk);
  }

  public final String readFourCC(FormChunk chunk) throws IOException
  {
    byte[] buffer = new byte[4];
    readBytes(chunk, buffer);
    return new String(buffer);
  }

  @Override
  public final void close() throws IOException
  {
    input.close();
  }

  /**
   * Tag and size are read while end is still 0, so no bound applies. Runtime exceptions from
   * either read are logged and swallowed, leaving the tag null or end 0; I/O failures still
   * propagate.
   */
  public final FormChunk readFormHeader() throws IOException
  {
    FormChunk form = new FormChunk();
    try {
      form.tag = readFourCC(form);
    }
    catch (RuntimeException ex) {
      Log.printStack(ex);
    }

    try {
      int size = readInt(form);
      // The 8 header bytes are added, so end is measured from the chunk's first byte, like
      // position.
      form.end = (size + 8);
    }
    catch (RuntimeException ex) {
      Log.printStack(ex);
    }

    form.position = 8;
    return form;
  }

  public final FormChunk readSubChunkHeader() throws IOException {
    FormChunk chunk = new FormChunk();
    try {
      byte[] buffer = new byte[4];
      readBytes(chunk, buffer);
      chunk.tag = new String(buffer);
    }
    catch (RuntimeException ex) {
      Log.printStack(ex);
    }

    try {
      int size = readUnsignedShort(chunk);
      // The 6 header bytes are added, matching the position of 6 set below.
      chunk.end = (size + 6);
    }
    catch (RuntimeException ex) {
      Log.printStack(ex);
    }

    chunk.position = 6;
    return chunk;
  }

  public static final class FormChunk
  {
    public String tag;
    int end = 0;
    int position = 0;

    FormChunk()
    {
    }
  }
}

package app.render;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Writes little-endian 3DS chunks into a file: the writing side of {@link LittleEndianChunkReader}.
 * A chunk is a 2-byte id and a 4-byte length that counts its 6 header bytes, its data and its
 * children; {@link #end(Chunk)} goes back and fills the length in.
 * <p>
 * The value names follow Exporter3ds: {@code writeInt} writes a 16-bit word (counts, indices,
 * node ids, percentages) and {@code writeShort} a 32-bit value (track key counts, frame numbers,
 * the version), as Reader3ds reads them back.
 */
public final class ChunkWriter
{
  public final RandomAccessFile file;

  public ChunkWriter(RandomAccessFile file)
  {
    this.file = file;
  }

  /**
   * Adds the whole length of an ended child to its parent's data size.
   */
  public static void addChild(Chunk parent, Chunk child)
  {
    parent.size += 6 + child.size;
  }

  public final void begin(Chunk chunk) throws IOException
  {
    chunk.start = file.getFilePointer();
    writeLE(chunk.id, 2);
    writeLE(0, 4);
  }

  public final void end(Chunk chunk) throws IOException
  {
    long pos = file.getFilePointer();
    file.seek(chunk.start + 2);
    writeLE(6 + chunk.size, 4);
    file.seek(pos);
  }

  public final void writeFloat(Chunk chunk, float value) throws IOException
  {
    writeLE(Float.floatToIntBits(value), 4);
    chunk.size += 4;
  }

  public final void writeInt(Chunk chunk, int value) throws IOException
  {
    writeLE(value, 2);
    chunk.size += 2;
  }

  public final void writeShort(Chunk chunk, int value) throws IOException
  {
    writeLE(value, 4);
    chunk.size += 4;
  }

  /**
   * Writes the string's bytes and a terminating zero.
   */
  public final void writeString(Chunk chunk, String value) throws IOException
  {
    byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
    file.write(bytes);
    file.write(0);
    chunk.size += bytes.length + 1;
  }

  private void writeLE(int value, int bytes) throws IOException
  {
    for (int i = 0; i < bytes; i++)
      file.write(value >>> (8 * i));
  }

  public static final class Chunk
  {
    final int id;
    /** Bytes of data and children written so far, without the 6 header bytes. */
    public int size;
    long start;

    public Chunk(int id)
    {
      this.id = id;
    }
  }
}

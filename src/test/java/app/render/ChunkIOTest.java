/*
 * Writes chunked binary files and reads them back to check the two chunk readers. One test builds
 * a little-endian 3DS chunk tree with ChunkWriter; the other writes a big-endian IFF FORM byte by
 * byte. Each test opens the reader's input before the first header, then reads headers and values
 * in file order. Reading past a chunk's end must fail with "Chunk space exceed".
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.render.BigEndianChunkReader.FormChunk;
import app.render.ChunkWriter.Chunk;
import app.render.LittleEndianChunkReader.ChunkState;

import com.ixledex.io.Stream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChunkIOTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A 3DS file as Ds3Writer writes it (main, version, object chunks) reads back through Reader3ds' chunk reader. */
  @Test
  public void threeDsChunksReadBackAsWritten() throws IOException
  {
    File file = tmp.newFile("a.3ds");
    ChunkWriter writer = new ChunkWriter(new RandomAccessFile(file, "rw"));
    Chunk main = new Chunk(0x4D4D);
    writer.begin(main);
    Chunk vers = new Chunk(0x0002);
    writer.begin(vers);
    writer.writeShort(vers, 3);
    writer.end(vers);
    ChunkWriter.addChild(main, vers);
    Chunk obj = new Chunk(0x4000);
    writer.begin(obj);
    writer.writeString(obj, "box");
    writer.writeInt(obj, 65534);
    writer.writeFloat(obj, -1.5f);
    writer.end(obj);
    ChunkWriter.addChild(main, obj);
    writer.end(main);
    writer.file.close();
    // 32 bytes: main header 6, version chunk 10 (header plus the 4 bytes readInt takes back),
    // object header 6, "box" with its terminating zero 4, the writeInt value 2 (read back as an
    // unsigned short) and the float 4.
    assertEquals(6 + 10 + 6 + 4 + 2 + 4, file.length());

    LittleEndianChunkReader chunks = new LittleEndianChunkReader(new Stream(file.getPath()));
    chunks.input.open();
    ChunkState head = chunks.readChunkHeader();
    assertEquals(0x4D4D, head.type);
    // The main chunk spans the whole file, so its limit equals the file length.
    assertEquals(file.length(), head.limit);
    ChunkState v = chunks.readChunkHeader();
    assertEquals(2, v.type);
    assertEquals(3, chunks.readInt(v));
    ChunkState o = chunks.readChunkHeader();
    assertEquals(0x4000, o.type);
    assertEquals("box", chunks.readString(o));
    assertEquals(65534, chunks.readUnsignedShort(o));
    assertEquals(-1.5f, chunks.readFloat(o), 0f);
    try {
      chunks.readUnsignedByte(o);
      fail("read past the chunk's end");
    } catch (IOException expected) {
      assertEquals("Chunk space exceed", expected.getMessage());
    }
    try {
      // All 32 bytes have been read, so the next header runs off the data.
      chunks.readChunkHeader();
      fail("read a header past the data's end");
    } catch (IOException expected) {
    }
    chunks.close();
  }

  /** An IFF FORM as LwoReader reads it: FORM header, sub-chunk, LWO variable-length index and padded string. */
  @Test
  public void iffFormAndSubChunksRead() throws IOException
  {
    File file = tmp.newFile("a.lwo");
    // FORM's size 20 covers LWO2, the 6-byte TAGS header and its 10 data bytes; 0x12 0x34 is a
    // 2-byte index, a leading 0xFF marks a 4-byte one holding 0x010203, and "ab" is
    // zero-terminated and padded to an even length.
    Files.write(file.toPath(), new byte[] {'F', 'O', 'R', 'M', 0, 0, 0, 20, 'L', 'W', 'O', '2',
        'T', 'A', 'G', 'S', 0, 10, 0x12, 0x34, (byte) 0xFF, 1, 2, 3, 'a', 'b', 0, 0});
    BigEndianChunkReader reader = new BigEndianChunkReader(new Stream(file.getPath()));
    reader.input.open();
    FormChunk form = reader.readFormHeader();
    assertEquals("FORM", form.tag);
    assertEquals("LWO2", reader.readFourCC(form));
    FormChunk sub = reader.readSubChunkHeader();
    assertEquals("TAGS", sub.tag);
    assertEquals(0x1234, reader.readVariableInt(sub));
    assertEquals(0x010203, reader.readVariableInt(sub));
    assertEquals("ab", reader.readString(sub));
    try {
      reader.readUnsignedShort(sub);
      fail("read past the sub-chunk's end");
    } catch (RuntimeException expected) {
      assertEquals("Chunk space exceed", expected.getMessage());
    }
    reader.close();
  }
}

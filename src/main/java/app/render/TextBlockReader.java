/*
 * Splits trimmed text lines into blocks. A line starting with "{" opens a block and nested "{"
 * lines become child blocks; a line ending with "}" closes the current block. Any other top-level
 * line becomes a one-line block. Each line is parsed into a keyword, a value and a SceneTag.
 */
package app.render;

import com.ixledex.io.Stream;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class TextBlockReader implements Closeable
{
  Stream source;
  private BufferedReader reader;

  public TextBlockReader(Stream stream)
  {
    source = stream;
    openStream(stream.getStream());
  }

  private TextBlock parseBlock(String entry)
  {
    TextBlock block = new TextBlock();

    // The text after the opening brace, such as "Envelope" in "{ Envelope", becomes the block's
    // first line.
    entry = entry.substring(1).trim();
    block.lines.add(new TextLine(entry));

    while (true) {
      String line = readLine();
      if (line == null) {
        // Input ending before the closing brace throws, unlike readNextBlock, which returns null
        // at the end.
        throw new RuntimeException("Closing bracket not found.");
      }

      if (line.startsWith("{")) {
        TextBlock child = parseBlock(line);
        block.children.add(child);
        continue;
      }
      else if (line.endsWith("}")) {
        // Text before the closing brace is kept as a final line; a lone "}" adds nothing.
        line = line.substring(0, line.length() - 1).trim();

        if (line.length() > 0) {
          block.lines.add(new TextLine(line));
        }

        break;
      }

      block.lines.add(new TextLine(line));
    }

    return block;
  }

  private String readLine()
  {
    String line = null;
    try {
      // An I/O error returns null, so inside a block it surfaces as the missing bracket error.
      line = reader.readLine();
      if (line != null)
        line = line.trim();
    }
    catch (IOException ex)
    {
    }
    return line;
  }

  public final TextBlock readNextBlock()
  {
    String entry = readLine();
    TextBlock block;
    if (entry == null) {
      block = null;
    }
    else if (entry.startsWith("{")) {
      block = parseBlock(entry);
    }
    else
    {
      block = new TextBlock();
      block.lines.add(new TextLine(entry));
    }

    return block;
  }

  final void openStream(InputStream in)
  {
    if (in != null)
      reader = new BufferedReader(new InputStreamReader(in));
    else
      reader = null;
  }

  public final void close()
  {
    // The reader is dropped after the source closes, so later reads have no reader.
    source.close();
    openStream(null);
  }

  static final class TextBlock
  {
    Array lines = new Array(1);
    Array children = new Array(1);

    public final TextLine getLine(int index)
    {
      return (TextLine)lines.get(index);
    }
  }

  static final class TextLine
  {
    final String keyword;
    final String value;
    final AnimationData.SceneTag kind;

    TextLine(String text)
    {
      if (text == null) {
        keyword = null;
        value = null;
      }
      else {
        // Splits at the first space: "FramesPerSecond 30" gives keyword "FramesPerSecond", value
        // "30" and kind FramesPerSecond. A line without a space becomes the keyword with a null
        // value.
        int pos = text.indexOf(" ");

        if (pos > 0) {
          keyword = text.substring(0, pos).trim();

          value = text.substring(pos + 1).trim();
        }
        else {
          keyword = text;
          value = null;
        }
      }
      kind = AnimationData.SceneTag.parseTag(keyword);
    }
  }
}

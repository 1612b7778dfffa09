/*
 * Copies each texture a TextureWriter produced into the output directory as a task, recording
 * every written destination in the writer's settings. Sources that already equal their destination
 * are not copied, and temporary sources are deleted afterwards.
 */
package app.render;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.writer.TextureWriter;
import com.ixledex.threading.Task;

import java.io.File;
import java.io.OutputStream;

public final class TextureWriteTask extends Task
{
  private final TextureWriter.TextureOutput textures;
  private final String directory;
  private TextureWriter writer;

  public TextureWriteTask (TextureWriter writer, TextureWriter.TextureOutput textureOutputs, String outputDirectory)
  {
    this.writer = writer;
    this.textures = textureOutputs;
    this.directory = outputDirectory;
  }

  @Override
  public final Object process()
  {
    for (TextureWriter.WrittenFile wf : (Iterable<TextureWriter.WrittenFile>) this.textures.getOutputs()) {
      String name = wf.path;
      Stream src = wf.stream;
      Stream dest = new Stream(this.directory, name);
      // Copying a stream onto itself is skipped.
      if (!src.equals(dest)) {
        try {
          OutputStream out = dest.openOut();
          TextureWriter.getSettings(this.writer).fireStreamAccess_(dest);
          try {
            src.copyTo(out);
          } finally {
            out.close();
          }
          TextureWriter.getSettings(this.writer).texturesOut.add(dest);
        } catch (Throwable ex) {
          Log.printStack(ex);
        }

      }

      // Temporary sources are removed after the copy attempt, whether or not it succeeded.
      if (wf.isTemporary) {
        File file = new File(src.getPath());
        if (file.exists()) {
          file.delete();
        }
      }
    }
    return Boolean.TRUE;
  }

}

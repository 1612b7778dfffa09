/*
 * Writes a model holding one material to a .mtl file through MtlWriter and reads the text back,
 * checking the block header with the material's name, the diffuse colour and the transparency.
 */
package app.render;

import static org.junit.Assert.assertTrue;

import com.ixledex.io.Stream;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.writer.ModelWriterSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MtlWriterTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Each material of the model becomes a newmtl block with its colours, as ObjWriter writes the .mtl beside the .obj. */
  @Test
  public void materialBecomesMtlBlock() throws IOException
  {
    Model model = new Model(new AssetManager());
    MaterialStandard red = new MaterialStandard();
    red.setName("red");
    red.getSurfaceDefault().diffuse.set(1f, 0f, 0f);
    red.getSurfaceDefault().setTransparency(0.25f);
    model.addMaterial(red);
    File mtl = new File(tmp.getRoot(), "a.mtl");
    // The file goes under the JUnit temporary folder, which gives each test a fresh directory.
    MtlWriter.write(new ModelWriterSettings(), model, new Stream(mtl.getPath()));

    String text = new String(Files.readAllBytes(mtl.toPath()), StandardCharsets.US_ASCII);
    // The whole file is passed as the assertion message, so a failure shows what was written;
    // values are expected with six decimals, 1f as 1.000000 and 0.25f as 0.250000.
    assertTrue(text, text.startsWith("newmtl red"));
    assertTrue(text, text.contains("Kd 1.000000 0.000000 0.000000"));
    assertTrue(text, text.contains("Tr 0.250000"));
  }
}

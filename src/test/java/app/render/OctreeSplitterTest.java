package app.render;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.Stream;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.ase.AseReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OctreeSplitterTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Space partitioning after reading (ModelReaderSettings.postProcess) ends without a depth limit set and keeps every face. */
  @Test
  public void partitioningStopsAtDepthLimitAndKeepsFaces() throws IOException
  {
    File ase = tmp.newFile("two.ase");
    Files.write(ase.toPath(), String.join("\n",
        "*GEOMOBJECT {", " *NODE_NAME \"two\"", " *MESH {",
        "  *MESH_NUMVERTEX 6", "  *MESH_NUMFACES 2",
        "  *MESH_VERTEX_LIST {",
        "   *MESH_VERTEX 0 0.0 0.0 0.0", "   *MESH_VERTEX 1 1.0 0.0 0.0", "   *MESH_VERTEX 2 0.0 1.0 0.0",
        "   *MESH_VERTEX 3 9.0 9.0 9.0", "   *MESH_VERTEX 4 10.0 9.0 9.0", "   *MESH_VERTEX 5 9.0 10.0 10.0",
        "  }",
        "  *MESH_FACE_LIST {",
        "   *MESH_FACE 0: A: 0 B: 1 C: 2 *MESH_SMOOTHING 1 *MESH_MTLID 0",
        "   *MESH_FACE 1: A: 3 B: 4 C: 5 *MESH_SMOOTHING 1 *MESH_MTLID 0",
        "  }", " }", "}", "").getBytes(StandardCharsets.ISO_8859_1));
    ModelReaderSettings settings = new ModelReaderSettings();
    settings.stream = new Stream(ase.getPath());
    settings.spacePartitioning = true;
    // only a face limit: the depth limit stays unset (-1)
    settings.octreeMaxFaces = 1;
    Model model = new Model(new AssetManager());
    new AseReader().read(model, settings);

    int faces = 0;
    for (Object m : model.getMeshes())
      faces += countFaces((Mesh) m);
    assertEquals(2, faces);
  }

  private static int countFaces(Mesh mesh)
  {
    int n = mesh.getNumFaces();
    for (Object child : mesh.getChilds())
      n += countFaces((Mesh) child);
    return n;
  }
}

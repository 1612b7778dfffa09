/*
 * Builds an ASE text for a flat grid of 128 triangles, writes it to a temporary file and reads it
 * twice with AseReader. Both reads use space partitioning with a 16-face limit and differ only in
 * the subdivision depth. The pieces are counted as the geometries of every mesh and all of its
 * descendants, and the count must be 4 for depth -1 and 1 for depth 0.
 */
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

  /**
   * Space partitioning after reading (ModelReaderSettings.postProcess): with only a face limit, a
   * 128-face grid is split into pieces; a depth limit of 0 keeps it whole.
   */
  @Test
  public void partitioningSplitsByFacesAndStopsAtDepthLimit() throws IOException
  {
    StringBuilder ase = new StringBuilder("*GEOMOBJECT {\n *NODE_NAME \"grid\"\n *MESH {\n  *MESH_NUMVERTEX 81\n  *MESH_NUMFACES 128\n  *MESH_VERTEX_LIST {\n");
    // Vertex i sits at column i % 9 and row i / 9 with z 0, so vertex 10 is at (1, 1, 0).
    for (int i = 0; i < 81; i++)
      ase.append("   *MESH_VERTEX ").append(i).append(' ').append(i % 9).append(' ').append(i / 9).append(" 0\n");
    ase.append("  }\n  *MESH_FACE_LIST {\n");
    for (int f = 0; f < 128; f++) {
      // Face f lies in cell (f / 2 % 8, f / 16) of the 8 by 8 cells, and v is that cell's
      // lower-left vertex; even faces use v, v+1, v+10 and odd ones use v, v+10, v+9, so f = 17
      // gives v = 9 and the triangle 9, 19, 18.
      int v = f / 2 % 8 + f / 16 * 9;
      ase.append("   *MESH_FACE ").append(f).append(": A: ").append(v).append(" B: ").append(v + 1 + f % 2 * 9)
          .append(" C: ").append(v + 10 - f % 2).append(" *MESH_SMOOTHING 1 *MESH_MTLID 0\n");
    }
    File file = tmp.newFile("grid.ase");
    // The appended braces close the face list, the mesh and the object.
    Files.write(file.toPath(), ase.append("  }\n }\n}\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    for (int depth : new int[] {-1, 0}) {
      ModelReaderSettings settings = new ModelReaderSettings();
      settings.stream = new Stream(file.getPath());
      settings.spacePartitioning = true;
      settings.octreeMaxFaces = 16;
      settings.octreeMaxSubdivisions = depth;
      Model model = new Model(new AssetManager());
      new AseReader().read(model, settings);
      int pieces = 0;
      for (Object m : model.getMeshes())
        pieces += countPieces((Mesh) m);
      assertEquals(depth < 0 ? 4 : 1, pieces);
    }
  }

  /**
   * Sums getNumGeometries over the mesh and, recursively, over all its child meshes, so pieces
   * that were split off into children are counted too.
   */
  private static int countPieces(Mesh mesh)
  {
    int n = mesh.getNumGeometries();
    for (Object child : mesh.getChilds())
      n += countPieces((Mesh) child);
    return n;
  }
}

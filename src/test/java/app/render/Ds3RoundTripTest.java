/*
 * Round-trips meshes through the 3DS reader and writer. write3ds builds a minimal 3DS file with
 * ChunkWriter, and read loads it with Ds3Reader and checks its single mesh. export writes the
 * loaded model back out with Ds3Writer, and each test reads that export again to inspect its
 * vertices. Both checks go by the largest x the mesh reaches, since each test puts the point it
 * looks for at the largest x.
 */
package app.render;

import static org.junit.Assert.assertEquals;

import app.render.ChunkWriter.Chunk;

import com.ixledex.io.Stream;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.ds3.Ds3Reader;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.ds3.Ds3Writer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Ds3RoundTripTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Faces of a mesh's second geometry (second material) still reach their own vertices once exported. */
  @Test
  public void secondGeometryKeepsItsVertices() throws IOException
  {
    // Six points and two triangles: face 0 near the origin with material ma, face 1 around x =
    // 10..11 with material mb.
    Model model = read(write3ds(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 10, 10, 0, 11, 10, 0, 10, 11, 0},
        new int[] {0, 1, 2, 3, 4, 5}, "ma", "mb"), 2);
    Mesh mesh = (Mesh) read(export(model), 2).getMeshes().get(0);
    float maxX = 0;
    Face face = new Face();
    Vec3 p = new Vec3();
    for (Object g : mesh.getGeometries()) {
      GeometryData geometry = (GeometryData) g;
      for (int i = 0; i < geometry.getFaceData().faces.getNumFaces(); i++) {
        geometry.getFaceData().faces.get(i, face);
        // Indices are looked up in the vertices of the face's own geometry; 11 can only come from
        // face 1's vertex (11, 10, 0).
        for (int j = 0; j < 3; j++)
          maxX = Math.max(maxX, geometry.getVertices().positions.get(face.getIndice(j), p).x);
      }
    }
    assertEquals(11f, maxX, 0f);
  }

  /** A mesh's own translation is baked into the exported vertices when it has no keyframe track. */
  @Test
  public void meshTransformIsBakedIntoExportedVertices() throws IOException
  {
    Model model = read(write3ds(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[] {0, 1, 2}), 1);
    Transform move = new Transform();
    move.setPosition(new Vec3(5, 0, 0));
    ((Mesh) model.getMeshes().get(0)).setTransform(move);
    model.update(0);
    GeometryData geometry = (GeometryData) ((Mesh) read(export(model), 1).getMeshes().get(0)).getGeometries().get(0);
    float maxX = 0;
    for (int i = 0; i < geometry.getVertices().positions.length; i++)
      maxX = Math.max(maxX, geometry.getVertices().positions.get(i, new Vec3()).x);
    // The triangle's largest x is 1, and moving it by 5 gives 6; the tolerance allows for float
    // rounding through the transform.
    assertEquals(6f, maxX, 1e-5f);
  }

  /** A 3DS file with one object "tri"; with material names, one material per face. */
  private File write3ds(float[] points, int[] faceIndices, String... materials) throws IOException
  {
    File in = tmp.newFile();
    ChunkWriter w = new ChunkWriter(new RandomAccessFile(in, "rw"));
    // Chunk tree: main > editor > materials, then object "tri" > mesh > points and faces > one
    // material group per material.
    Chunk main = new Chunk(0x4D4D), edit = new Chunk(0x3D3D), obj = new Chunk(0x4000), tri = new Chunk(0x4100);
    Chunk pts = new Chunk(0x4110), faces = new Chunk(0x4120);
    // Each chunk is begun inside its parent, written, ended, then attached to the parent with
    // addChild, so begin and end calls nest in file order.
    w.begin(main);
    w.begin(edit);
    for (String name : materials) {
      Chunk mat = new Chunk(0xAFFF), matName = new Chunk(0xA000);
      w.begin(mat);
      w.begin(matName);
      w.writeString(matName, name);
      w.end(matName);
      ChunkWriter.addChild(mat, matName);
      w.end(mat);
      ChunkWriter.addChild(edit, mat);
    }
    w.begin(obj);
    w.writeString(obj, "tri");
    w.begin(tri);
    w.begin(pts);
    // writeInt writes the 2-byte values 3DS uses for counts, indices and face flags, matching the
    // 2-byte entry in ChunkIOTest's length sum.
    w.writeInt(pts, points.length / 3);
    for (float f : points)
      w.writeFloat(pts, f);
    w.end(pts);
    ChunkWriter.addChild(tri, pts);
    w.begin(faces);
    w.writeInt(faces, faceIndices.length / 3);
    for (int i = 0; i < faceIndices.length; i++) {
      w.writeInt(faces, faceIndices[i]);
      // Every third index closes a face and is followed by that face's flags word, here 7.
      if (i % 3 == 2)
        w.writeInt(faces, 7);
    }
    for (int m = 0; m < materials.length; m++) {
      Chunk group = new Chunk(0x4130);
      w.begin(group);
      w.writeString(group, materials[m]);
      // Each group names one material and lists a single face, face m, so with two materials and
      // two faces each face gets its own material.
      w.writeInt(group, 1);
      w.writeInt(group, m);
      w.end(group);
      ChunkWriter.addChild(faces, group);
    }
    w.end(faces);
    ChunkWriter.addChild(tri, faces);
    w.end(tri);
    ChunkWriter.addChild(obj, tri);
    w.end(obj);
    ChunkWriter.addChild(edit, obj);
    w.end(edit);
    ChunkWriter.addChild(main, edit);
    w.end(main);
    w.file.close();
    return in;
  }

  private File export(Model model) throws IOException
  {
    // A fresh folder for each call lets every export use the name tri.3ds without clashing.
    File out = new File(tmp.newFolder(), "tri.3ds");
    ModelWriterSettings ws = new ModelWriterSettings();
    ws.stream = new Stream(out.getPath());
    new Ds3Writer().write(model, ws);
    return out;
  }

  private static Model read(File file, int faces) throws IOException
  {
    ModelReaderSettings settings = new ModelReaderSettings();
    settings.stream = new Stream(file.getPath());
    Model model = new Model(new AssetManager());
    new Ds3Reader().read(model, settings);
    // Every file read must hold exactly one mesh, named after the object "tri", with the expected
    // face count.
    assertEquals(1, model.getMeshes().size());
    Mesh mesh = (Mesh) model.getMeshes().get(0);
    assertEquals("tri", mesh.name);
    assertEquals(faces, mesh.getNumFaces());
    return model;
  }
}

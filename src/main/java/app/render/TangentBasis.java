/*
 * Computes a triangle's tangent and bitangent from its positions and texture coordinates, and
 * makes per-vertex tangents orthogonal to their normals. Each computeTangentBasis call overwrites
 * the instance's scratch vectors, so one instance must not serve concurrent callers.
 */
package app.render;

import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

public final class TangentBasis
{
  public TangentBasis() {
    this.edgeA = new Vec3();
    this.vertexBase = new Vec3();
    this.edgeB = new Vec3();
    this.tmpBase = new Vec3();
    this.uvA = new Vec2();
    this.uvBase = new Vec2();
    this.uvB = new Vec2();
    this.uvTmpBase = new Vec2();
  }

  /**
   * Subtracts the normal-scaled dot product from each tangent and then normalizes it, which
   * removes the normal component when normals have unit length. Vertices whose normal or tangent
   * is zero are skipped, and the normals array is only read.
   */
  public static void orthogonalizeNormals(int vertexCount, Vec3Array normals, Vec3Array tangents) {
     Vec3 normal = new Vec3();
     Vec3 tangent = new Vec3();

     for(int i = 0; i < vertexCount; ++i) {
        normals.get(i, normal);
        tangents.get(i, tangent);
        if (normal.magnitudeSqr() != 0.0F && tangent.magnitudeSqr() != 0.0F) {
           normal.multiply(normal.dot(tangent));
           tangent.subtract(normal);
           tangent.normalize();
           tangents.set(i, tangent);
        }
     }

  }

  /**
   * Only the first three entries of vertexIndices are used. tangent is overwritten and biTangent,
   * which may be null, is overwritten too.
   */
  public void computeTangentBasis(Vec3Array vertices, Vec2Array textureCoords, int[] vertexIndices, Vec3 tangent, Vec3 biTangent) {
     float scale = 1.0F;
     int i1 = vertexIndices[0];
     int i2 = vertexIndices[1];
     int i3 = vertexIndices[2];
     Vec3 edge1 = vertices.get(i2, this.edgeA);
     vertices.get(i1, this.vertexBase);
     edge1.subtract(this.vertexBase);
     Vec3 edge2 = vertices.get(i3, this.edgeB);
     vertices.get(i1, this.tmpBase);
     edge2.subtract(this.tmpBase);
     Vec2 uvEdge1 = textureCoords.get(i2, this.uvA);
     textureCoords.get(i1, this.uvBase);
     uvEdge1.subtract(this.uvBase);
     Vec2 uvEdge2 = textureCoords.get(i3, this.uvB);
     textureCoords.get(i1, this.uvTmpBase);
     uvEdge2.subtract(this.uvTmpBase);
     float u1 = uvEdge1.x;
     float v1 = uvEdge1.y;
     float u2 = uvEdge2.x;
     float v2 = uvEdge2.y;
     // f is the determinant of the two UV edges. When f is zero the UVs are degenerate and scale
     // stays 1, so the result is unscaled. For example, UV edges (1,0) and (0,1) give f = 1,
     // tangent = edge1 and bitangent = edge2.
     float f = u1 * v2 - v1 * u2;
     if (f != 0.0F) {
        scale = 1.0F / f;
     }

     // Tangent and bitangent from the triangle edges weighted by the UV deltas.
     tangent.multiply(edge1, v2);
     tangent.addScale(tangent, edge2, -v1);
     tangent.multiply(scale);
     if (biTangent != null) {
        biTangent.multiply(edge2, u1);
        biTangent.addScale(biTangent, edge1, -u2);
        biTangent.multiply(scale);
     }
  }

  public final Vec3 edgeA;
  public final Vec3 vertexBase;
  public final Vec3 edgeB;
  private final Vec3 tmpBase;
  private final Vec2 uvA;
  private final Vec2 uvBase;
  private final Vec2 uvB;
  private final Vec2 uvTmpBase;
}

package app.render;

import static org.junit.Assert.assertEquals;

import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

import org.junit.Test;

public class TangentBasisTest
{
  /** Tangent and bitangent follow the U and V directions of the texture; tangents are then made normal to the normals. */
  @Test
  public void tangentsFollowTextureAxesAndAreOrthogonalized()
  {
    Vec3Array positions = new Vec3Array(new float[] {0, 0, 0, 2, 0, 0, 0, 3, 0});
    Vec2Array uvs = new Vec2Array(new float[] {0, 0, 0, 1, 1, 0});
    Vec3 tangent = new Vec3();
    Vec3 bitangent = new Vec3();
    new TangentBasis().computeTangentBasis(positions, uvs, new int[] {0, 1, 2}, tangent, bitangent);
    // U grows towards the third vertex (y) and V towards the second (x): a mirrored mapping
    assertVec(0, 3, 0, tangent);
    assertVec(2, 0, 0, bitangent);

    Vec3Array normals = new Vec3Array(new float[] {0, 0, 1, 0, 0, 0});
    Vec3Array tangents = new Vec3Array(new float[] {1, 0, 1, 5, 0, 0});
    TangentBasis.orthogonalizeNormals(2, normals, tangents);
    assertVec(1, 0, 0, tangents.get(0, new Vec3()));
    // a zero normal leaves its tangent untouched
    assertVec(5, 0, 0, tangents.get(1, new Vec3()));
  }

  private static void assertVec(float x, float y, float z, Vec3 v)
  {
    assertEquals(x, v.x, 1e-6f);
    assertEquals(y, v.y, 1e-6f);
    assertEquals(z, v.z, 1e-6f);
  }
}

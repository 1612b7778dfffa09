/*
 * Decides whether a keyframe the compressor wants to drop can be merged into the frame kept in the
 * output. With a non-negative scene id, each value type gets its own tolerance check. Transforms
 * are handed to IxleDex.isMerge and percents are compared against the scene's percent distance.
 * Boxes, spheres, cylinders and capsules compare every part against the scene's position distance.
 * A negative scene id falls back to plain equals, and under a scene id any pair not of the same
 * handled type yields false.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

public final class KeyFrameMergeRule
  implements KeyFrame.ICompressorRule
{
  /**
   * The scene id picks the merge distances; a negative id turns tolerance off, so only equal
   * frames merge.
   */
  public KeyFrameMergeRule (int sceneId)
  {
    this.sceneId = sceneId;
  }

  /**
   * Answers true when the dropped frame is close enough to the output frame that it can be
   * discarded.
   */
  @Override
  public final boolean isCompress (IData dataDroppedFrame, IData dataOutputFrame)
  {
    boolean compressed = false;
    if (sceneId >= 0)
    {
      // Both tolerances are read from IxleDex on every call, before the value type is known.
      float positionMergeDistance = IxleDex.get().getPositionMergeDistance(sceneId);
      float percentMergeDistance = IxleDex.get().getPercentMergeDistance(sceneId);
      if ((dataDroppedFrame instanceof Transform) && (dataOutputFrame instanceof Transform))
      {
        Transform t = (Transform)dataDroppedFrame;
        Transform t1 = (Transform)dataOutputFrame;
        // Transform comparison is left entirely to IxleDex, so neither local distance is used
        // here.
        compressed = IxleDex.get().isMerge(sceneId, t, t1);
      }
      else
      {
        if ((dataDroppedFrame instanceof Percent) && (dataOutputFrame instanceof Percent))
        {
          Percent p = (Percent)dataDroppedFrame;
          Percent p1 = (Percent)dataOutputFrame;
          // With a distance of 0.05, 0.50 and 0.54 merge either way round, but 0.50 and 0.56 do not.
          compressed = (MathFunc.abs(p1.get() - p.get()) <= percentMergeDistance ? 1 : 0) != 0;
        }
        else
        {
          // A box merges only when both corners move by at most the position distance; with 0.1, a
          // min corner off by 0.05 and a max corner off by 0.2 gives false.
          if ((dataDroppedFrame instanceof Box) && (dataOutputFrame instanceof Box))
          {
            Box box = (Box)dataDroppedFrame;
            Box box1 = (Box)dataOutputFrame;
            boolean minmatch = true;
            boolean maxmatch = true;
            if (box.getMin().distance(box1.getMin()) <= positionMergeDistance) {
              minmatch = true;
            }
            else {
              minmatch = false;
            }
            if (box.getMax().distance(box1.getMax()) <= positionMergeDistance) {
              maxmatch = true;
            }
            else {
              maxmatch = false;
            }
            compressed = (minmatch) && (maxmatch);

            // Returns at once, as the other shape branches do, skipping the shared return below.
            return compressed;
          }
          if ((dataDroppedFrame instanceof Sphere) && (dataOutputFrame instanceof Sphere))
          {
            // Separate scratch vectors go to getCenter for each sphere, so the two centers are
            // kept apart.
            Vec3 center = new Vec3();
            Vec3 center2 = new Vec3();
            Sphere sphere = (Sphere)dataDroppedFrame;
            Sphere sphere2 = (Sphere)dataOutputFrame;
            boolean centersMatch = true;
            boolean radiusMatches = true;
            if (sphere.getCenter(center).distance(sphere2.getCenter(center2)) <= positionMergeDistance) {
              centersMatch = true;
            }
            else {
              centersMatch = false;
            }
            // The radius difference is held to the position distance too, as there is no separate
            // size tolerance.
            if (MathFunc.abs(sphere.getRadius() - sphere2.getRadius()) <= positionMergeDistance) {
              radiusMatches = true;
            }
            else {
              radiusMatches = false;
            }
            compressed = (centersMatch) && (radiusMatches);
            return compressed;
          }
          // Cylinders must match in center, radius and height, each within the position distance.
          if ((dataDroppedFrame instanceof Cylinder) && (dataOutputFrame instanceof Cylinder))
          {
            Vec3 center = new Vec3();
            Vec3 center2 = new Vec3();
            Cylinder cylinder = (Cylinder)dataDroppedFrame;
            Cylinder cylinder2 = (Cylinder)dataOutputFrame;
            boolean centersMatch = true;
            boolean radiusMatches = true;
            boolean heightMatches = true;
            if (cylinder.getCenter(center).distance(cylinder2.getCenter(center2)) <= positionMergeDistance) {
              centersMatch = true;
            }
            else {
              centersMatch = false;
            }
            if (MathFunc.abs(cylinder.getRadius() - cylinder2.getRadius()) <= positionMergeDistance) {
              radiusMatches = true;
            }
            else {
              radiusMatches = false;
            }
            if (MathFunc.abs(cylinder.getHeight() - cylinder2.getHeight()) <= positionMergeDistance) {
              heightMatches = true;
            }
            else {
              heightMatches = false;
            }
            compressed = (centersMatch) && (radiusMatches) && (heightMatches);
            return compressed;
          }
            // Capsules use the same three checks as cylinders.
            if ((dataDroppedFrame instanceof Capsule) && (dataOutputFrame instanceof Capsule))
            {
              Vec3 center = new Vec3();
              Vec3 center2 = new Vec3();
              Capsule capsule = (Capsule)dataDroppedFrame;
              Capsule capsule2 = (Capsule)dataOutputFrame;
              boolean centersMatch = true;
              boolean radiusMatches = true;
              boolean heightMatches = true;
              if (capsule.getCenter(center).distance(capsule2.getCenter(center2)) <= positionMergeDistance) {
                centersMatch = true;
              }
              else {
                centersMatch = false;
              }
              if (MathFunc.abs(capsule.getRadius() - capsule2.getRadius()) <= positionMergeDistance) {
                radiusMatches = true;
              }
              else {
                radiusMatches = false;
              }
              if (MathFunc.abs(capsule.getHeight() - capsule2.getHeight()) <= positionMergeDistance) {
                heightMatches = true;
              }
              else {
                heightMatches = false;
              }
              compressed = (centersMatch) && (radiusMatches) && (heightMatches);
              return compressed;
          }
        }
      }
    }
    else
      compressed = dataDroppedFrame.equals(dataOutputFrame);


    // A negative scene id arrives here with the equals result; under a scene id, pairs of
    // different or unhandled types arrive still false.
    return compressed;
  }

  /**
   * Fixed at construction; its sign chooses between tolerance and equality.
   */
  private final int sceneId;
}

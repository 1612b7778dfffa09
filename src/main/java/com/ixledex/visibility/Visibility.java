/*
 * Frustum culling, view-distance sorting and LOD selection for scene objects, all measured against
 * one shared frustum that update must fill before any culling or sorting. cull(ICullableNode)
 * resets the counters and walks a tree of cullable nodes. Each node's matrix is pushed onto a
 * stack, so its children are tested in the combined transform of all their ancestors. The sort
 * methods measure each object's distance to frustum plane 5, optionally set its LOD level, and
 * quicksort the array in place. The counters and scratch objects are instance fields, so each call
 * overwrites what the previous one left.
 */
package com.ixledex.visibility;

import com.ixledex.camera.ICamera;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.util.Array;

public final class Visibility {
   
   /**
    * Counters filled by the last cull call; reset() zeroes them at the start of each call.
    */
   private int nodeCount;
   /**
    * Scratch sort keys for sortByDistance, grown to the largest length seen and then reused; the
    * array is never shrunk.
    */
   private float[] distances;
   private int nodesInvisible;
   private int nodesCulled;
   /**
    * Depth of the child currently being visited below the root passed to cull; it is compared with
    * frustumCullingMaxDepth.
    */
   private int currentDepth;

   private final Frustum frustum = new Frustum();
   private final Mat4x4 lookAt = new Mat4x4();
   private final MatrixStack matrixStack = new MatrixStack();
   private final Mat4x4 tempMatrix = new Mat4x4();
   private final OrientedVolume orientedVolume = new OrientedVolume();
   /**
    * Result used for any cullable whose getVolume returns null, in both cull paths.
    */
   private boolean undefinedVolumeInsideFrustum = false;
   /**
    * A negative value means there is no depth limit.
    */
   private int frustumCullingMaxDepth = -1;
   
   private static int applyLod(ILod node, float distance) {
      // The level is the number of whole LOD distances in the view distance, clamped to the valid
      // range: distance 25 with LOD distance 10 and 4 levels gives 2, distance 100 gives 10
      // clamped to 3, and distance -5 truncates to 0.
      int lodLevel = MathFunc.clamp((int)(distance / node.getLodDistance()), 0, node.getNumLodLevels() - 1);
     
      node.setLodLevel(lodLevel);
      return lodLevel;
   }
   
   private final void reset() {
      nodeCount = 0;
      nodesInvisible = 0;
      nodesCulled = 0;
      currentDepth = 0;
      // Clearing the stack at the start of each walk discards anything left from a previous one.
      matrixStack.clear();
   }
   
   private final void cullNode(ICullableNode node) {
      nodeCount++;
      if (!node.isVisible()) {
         nodesInvisible++;
         return;
      }
      // The node's matrix is combined with its ancestors' matrices; the matching pop at the end
      // restores the parent's matrix for the next sibling.
      matrixStack.push();
      matrixStack.multiply3x4(node.getMatrix(tempMatrix));
      if (cullOriented(node)) {
         // Only descend while below the maximum culling depth (a negative depth means unlimited).
         if (!((frustumCullingMaxDepth >= 0) && (currentDepth >= frustumCullingMaxDepth))) {
            // With a maximum depth of 2, the root's children (depth 1) are descended into, but
            // nodes reached at depth 2 are tested without visiting their children.
            for (final ICullable cullable : (Iterable<ICullable>)node.getCullableNodes()) {
               currentDepth++;
               if (cullable instanceof ICullableNode) {
                  cullNode((ICullableNode)cullable);
               } else {
                  // Leaf cullables get no matrix of their own; they are tested with their parent's
                  // matrix on the stack.
                  nodeCount++;
                  if (cullable.isVisible()) {
                     cullOriented(cullable);
                  } else {
                     nodesInvisible++;
                  }
               }
               currentDepth--;
            }
         }
      } else {
         // A culled node's children are skipped entirely, so they are added to no counter.
         nodesCulled++;
      }
      matrixStack.pop();
   }
   
   private final void sortByDistance(Object[] list, int length, boolean ascending, boolean applyLod) {
      // Descending order comes from negating the keys, so one ascending quickSort serves both
      // orders.
      int scale = ascending ? 1 : -1;
      
      if (distances == null || distances.length < length) {
         distances = new float[length];
      }
      for (int i = 0; i < length; i++) {
         IBoundable boundable = (IBoundable)list[i];
         // The ascending flag also picks the near-plane distance measure.
         float distance = distanceToView(boundable, ascending);
         
         if (applyLod) {
            applyLod((ILod)boundable, distance);
         }
         distances[i] = distance * scale;
      }
      // An empty list gives r = -1, so quickSort does nothing.
      quickSort(list, distances, 0, length - 1);
   }
   
   /**
    * Sorts the objects in ascending order of their values, swapping both arrays together.
    */
   private final void quickSort(Object[] boundables, float[] values, int l, int r) {
      float tmpValue;
      Object tmpObj;
      float pivot;
   
      while (l < r) {
         int i = l;
         int j = r;
         
         // Hoare partition around the middle element; both scans stop at a value equal to the
         // pivot, so neither runs past the range.
         pivot = values[(l + r) / 2];
         do {
            while (values[i] < pivot) {
               i++;
            }
            while (values[j] > pivot) {
               j--;
            }
            if (i <= j) {
               if (i != j) {
                  tmpObj = boundables[i];
                  boundables[i] = boundables[j];
                  boundables[j] = tmpObj;
                  
                  tmpValue = values[i];
                  values[i] = values[j];
                  values[j] = tmpValue;
               }
               i++;
               j--;
            }
         } while (i <= j);
         
         // Recurses on the left part and loops on the right: for keys 3,1,2 the pivot is 1,
         // elements 0 and 1 are swapped to 1,3,2, then i = 1 and j = 0, so the left call is empty
         // and the loop continues on 3,2.
         quickSort(boundables, values, l, j);
         l = i;
      }
   }
   
   private final boolean cullOriented(ICullable cullable) {
      boolean result;
      IVolume volume = cullable.getVolume(VolumeOptions.orientedVisible(VolumeType.DEFAULT));
      if (volume != null) {
         OrientedVolume o = this.orientedVolume;
         Mat4x4 m = matrixStack.peek();
         
         // Only an exact OrientedVolume is composed with the stack matrix into the scratch matrix;
         // any other volume is wrapped with the stack matrix as its transform.
         if (volume.getClass() == OrientedVolume.class) {
            o.transform = o.matrix;
            o.transform((OrientedVolume)volume, m);
         } else {
            o.volume = volume;
            o.transform = m;
         }
         // The one scratch OrientedVolume is reused for every test, so its fields hold only the
         // latest cullable.
         result = o.insideFrustum(frustum);
      } else {
         result = undefinedVolumeInsideFrustum;
      }
      // The culled flag is written on every tested cullable, leaves included.
      cullable.setCulled(!result);
      return result;
   }
   
   public final CullTest cull(ICullable node) {
      reset();
      nodeCount++;
      if (node.isVisible()) {
         // Unlike the tree walk, this single test uses the axis-aligned volume with no matrix
         // stack.
         IVolume volume = node.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
         boolean result = (volume != null) ? volume.insideFrustum(frustum) : undefinedVolumeInsideFrustum;
         
         node.setCulled(!result);
         if (!result) {
            nodesCulled++;
         }
         return result ? CullTest.Visible : CullTest.Culled;
      }
      nodesInvisible++;
      return CullTest.Invisible;
   }
   
   public final void cull(ICullableNode node) {
      reset();
      cullNode(node);
   }
   
   public final float distanceToView(IBoundable boundable, boolean nearPlane) {
      IVolume volume = boundable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
      
      // Without a volume, the near measure gives Float.MAX_VALUE and the far measure gives
      // -Float.MAX_VALUE; sortByDistance negates far keys, so both become MAX_VALUE and objects
      // without a volume sort last in either order.
      return (volume == null) ? (nearPlane ? Float.MAX_VALUE : -Float.MAX_VALUE) : volume.distanceToPlane(frustum.getPlane(5), nearPlane);
   }
   
   public final Frustum getFrustum() { return frustum; }
   public final int getFrustumCullingMaxDepth() { return frustumCullingMaxDepth; }
   public final int getNodeInsideFrustum() { return nodeCount - nodesCulled; } 
   public final int getNodesCulled() { return nodesCulled; }
   public final int getNodesInvisible() { return nodesInvisible; }
   public final boolean getUndefinedVolumeInsideFrustum() { return undefinedVolumeInsideFrustum; }
   
   public final int lodLevel(ILod node) {
      // Always uses the near-plane distance.
      return applyLod(node, distanceToView(node, true));
   }
   public final void setFrustumCullingMaxDepth(int frustumCullingMaxDepth) { this.frustumCullingMaxDepth = frustumCullingMaxDepth; }
   public final void setUndefinedVolumeInsideFrustum(boolean undefinedVolumeInsideFrustum) { this.undefinedVolumeInsideFrustum = undefinedVolumeInsideFrustum; }
   
   public final void sort(Array result, Array boundables, boolean nearPlane) {
      // result is filled from boundables only when they are different arrays; the sort then works
      // in place on result's backing storage.
      if (result != boundables) {
         result.set(boundables);
      }
      sortByDistance(result.fastAccess(), result.size(), nearPlane, false);
   }
   
   public final void sort(IBoundable[] result, boolean nearPlane) {
      sortByDistance(result, result.length, nearPlane, false);
   }
   
   public final void sortAndLodLevel(Array result, Array boundables, boolean nearPlane) {
      if (result != boundables) {
         result.set(boundables);
      }
      sortByDistance(result.fastAccess(), result.size(), nearPlane, true);
   }
   
   public final void sortAndLodLevel(ILod[] result, boolean nearPlane) {
      sortByDistance(result, result.length, nearPlane, true);
   }
   
   @Deprecated
   public final void update(ICamera camera, Mat4x4 projectionMatrix) {
      // The camera's look-at matrix and the projection are combined into the frustum that later
      // culling and sorting use.
      camera.getLookAt(lookAt);
      frustum.update(projectionMatrix, lookAt);
   }
   
   public final void update(Frustum frustum) {
      this.frustum.set(frustum);
   }
}

package com.ixledex.visibility;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.Array;

/**
 * Static methods for general Volume processing.
 * 
 */
public class Volumes implements IBoundable {
   
   /**
    * Reference to a list of boundables to group.
    */
   private Array boundables;
   
   /**
    * Keeps the given Array by reference, so later changes to it affect getVolume.
    */
   public Volumes(Array boundables) {
      this.boundables = boundables;
   }
   
   public Volumes(IBoundable[] boundables) {
      this.boundables = Array.of(boundables);
   }

   /**
    * Returns the axis-aligned form of the given volume if it is a Box.
    * 
    * @param volume The volume to return as a Box
    * @return
    *    The axis-aligned volume if it is a Box, otherwise null.
    */
   public static Box asBox(IVolume volume) {
      volume = toAxisAligned(volume);
      return (volume instanceof Box) ? (Box) volume : null;
   }
   
   /**
    * Returns the axis-aligned form of the given volume if it is a Capsule.
    * 
    * @param volume The volume to return as a Capsule
    * @return
    *    The axis-aligned volume if it is a Capsule, otherwise null.
    */
   public static Capsule asCapsule(IVolume volume) {
      volume = toAxisAligned(volume);
      return (volume instanceof Capsule) ? (Capsule) volume : null;
   }
   
   /**
    * Returns the axis-aligned form of the given volume if it is a Cylinder.
    * 
    * @param volume The volume to return as a Cylinder
    * @return
    *    The axis-aligned volume if it is a Cylinder, otherwise null.
    */
   public static Cylinder asCylinder(IVolume volume) {
      volume = toAxisAligned(volume);
      return (volume instanceof Cylinder) ? (Cylinder) volume : null;
   }
   
   /**
    * Returns the axis-aligned form of the given volume if it is a Sphere.
    * 
    * @param volume The volume to return as a Sphere
    * @return
    *    The axis-aligned volume if it is a Sphere, otherwise null.
    */
   public static Sphere asSphere(IVolume volume) {
      volume = toAxisAligned(volume);
      return (volume instanceof Sphere) ? (Sphere)volume : null;
   }

   /**
    * Concatenate two volumes and returns the result. A null volume is ignored.
    * 
    * @return
    *    The concatenated volume of vol1 and vol2.
    */
   public static final IVolume concatenate(IVolume vol1, IVolume vol2) {
      if (vol1 == null) {
         return vol2;
      }
      if (vol2 == null) {
         return vol1;
      }
      // Both sides are reduced to their axis-aligned form first. The concatenation rule of vol1's
      // type then decides the result.
      return toAxisAligned(vol1).concatenate(toAxisAligned(vol2));
   }
   
   public static IVolume concatenate(IVolume result, IVolume volume, Mat4x4 matrix) {
      // The volume is placed in the matrix's space through an OrientedVolume before merging.
      return concatenate(result, OrientedVolume.of(volume, matrix));
   }
   
   public static Box convertToBox(Box result, IVolume volume) {
      volume = toAxisAligned(volume);
      // A Box is copied into result, so the returned box never aliases the input.
      if (volume instanceof Box) {
         result.set((Box)volume);
      } else {
         Vec3 center = MemoryAllocator.allocVec3();
         Vec3 size = MemoryAllocator.allocVec3();
         
         if (volume instanceof Sphere) {
            Sphere s = (Sphere)volume;
            // The variable holds the diameter. A sphere of radius 1 becomes a 2x2x2 box.
            float radius = 2f * s.getRadius();
            
            result.setCenterAndSize(s.getCenter(center), size.set(radius, radius, radius));
         } else if (volume instanceof Cylinder) {
            Cylinder c = (Cylinder)volume;
            float radius = 2f * c.getRadius();

            result.setCenterAndSize(c.getCenter(center), size.set(radius, c.getHeight(), radius));
         } else if (volume instanceof Capsule) {
            Capsule c = (Capsule)volume;
            float radius = 2f * c.getRadius();
            
            // The capsule's caps add one radius at each end. For radius 1 and height 3, this gives
            // a 2x5x2 box.
            result.setCenterAndSize(c.getCenter(center), size.set(radius, c.getHeight() + radius, radius));
         } else {
            throw new UnsupportedOperationException();
         }
         MemoryAllocator.free(center);
         MemoryAllocator.free(size);
      }
      return result;
   }
   
   public static IVolume createVolume(VolumeType volumeType, float size) {
      // Size is the full extent. A size of 2 gives a box from -1 to 1 and a sphere of radius 1.
      float halfSize = 0.5f * size;
      
      switch (volumeType) {
         case BOX:
         case DEFAULT:
            return new Box(new Vec3(-halfSize, -halfSize, -halfSize), new Vec3(halfSize, halfSize, halfSize));
         case SPHERE:
            return new Sphere(Vec3.zero, halfSize);
         case CYLINDER:
            return new Cylinder(new Vec3(0.f, -halfSize, 0.f), halfSize, size);
         case CAPSULE:
            return new Capsule(new Vec3(0.f, -halfSize, 0.f), halfSize, 0.f);
         default:
            throw new IllegalArgumentException();
      }
   }
   
   public static Vec3 getCenter(Vec3 result, IVolume volume) {
      volume = toAxisAligned(volume);
      if (volume instanceof Box) {
         return ((Box)volume).getCenter(result);
      } else if (volume instanceof Sphere) {
         return ((Sphere)volume).getCenter(result);
      } else if (volume instanceof Cylinder) {
         return ((Cylinder)volume).getCenter(result);
      } else if (volume instanceof Capsule) {
         return ((Capsule)volume).getCenter(result);
      }
      throw new UnsupportedOperationException();
   }
   
   /**
    * Create a volume based on an array of objects.
    * 
    * @return 
    *    The volume based on the given {@see boundables}, or null if {@see boundables} is empty
    *    or all elements return a null volume.
    */
   public static IVolume getVolume(int volumeOptions, Array boundables) {
      // When several volumes are merged, DEFAULT is replaced by BOX and the oriented flag is
      // dropped. A single boundable keeps its options, and an empty Array yields null.
      if (boundables.size() > 1) {
         volumeOptions = VolumeOptions.withoutOrientedFlag(VolumeOptions.withDefaultType(volumeOptions, VolumeType.BOX));
      }
      
      IVolume result = null;
      
      for (int i = 0; i < boundables.size(); i++) {
         result = concatenate(result, ((IBoundable)boundables.get(i)).getVolume(volumeOptions));
      }
      return result;
   }
   
   /**
    * Returns the intersect test of the given volume. Converts the volume's bounding boxes
    * if their type are different.
    * 
    * @return
    *    The intersect test comparing vol1 and vol2.
    */
   public static IntersectTest intersectTest(IVolume vol1, IVolume vol2) {
      vol1 = toAxisAligned(vol1);
      vol2 = toAxisAligned(vol2);
      if (vol1.getClass() == vol2.getClass()) {
         return vol1.intersectTest(vol2);
      }
      // When the types differ, both volumes are widened to boxes, so the test is conservative.
      return convertToBox(Box.empty(), vol1).intersectTest(convertToBox(Box.empty(), vol2));
   }
   
   public static Mat4x4 multiply(Mat4x4 out, Mat4x4 m, ITransformable transformable) {
      Transform transform = MemoryAllocator.allocTransform();
      Transform current = transformable.getTransform(transform);
      // A null or identity transform returns m itself rather than out, so callers must use the
      // return value.
      Mat4x4 result = (current != null && !current.isIdentity())
            ? Mat4x4.multiply(out, m, current.getMatrix(out)) : m;
      
      MemoryAllocator.free(transform);
      return result;
   }
   
   /**
    * Converts an oriented volume to its volume.
    * 
    * @return
    *    The unoriented volume.
    */
   public static IVolume toAxisAligned(IVolume volume) {
      // Only an exact OrientedVolume is unwrapped. Null and every other volume pass through
      // unchanged.
      return ((volume != null) && (volume.getClass() == OrientedVolume.class)) ? ((OrientedVolume)volume).getAxisAlignedVolume() : volume;
   }

   /**
    * Returns the concatenated volume of the grouped boundables.
    */
   @Override
   public IVolume getVolume(int volumeOptions) {
      return getVolume(volumeOptions, boundables);
   }
   
   public void set(Array boundables) {
      this.boundables = boundables;
   }
}

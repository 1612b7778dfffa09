/*
 * Packs volume requests into an int. The bits under mask 0xf1 select the volume type, 0x100 is the
 * oriented flag, 0x1000 the sub-objects flag, 0x2000 the visible flag, 0x4000 the non-culled flag,
 * and BV_ACCURATE is bit 28. Builder methods start from a type's own bits and OR in flags. The
 * with and without methods set or clear one flag on an existing value, and the has and is methods
 * test it.
 */
package com.ixledex.visibility;

public final class VolumeOptions {

   public static final int BV_ACCURATE = 1 << 28;
   
   private VolumeOptions() {}
   
   public static final int axisAligned(VolumeType volumeType) {
      // Axis-aligned requests include the sub-objects flag; the ObjectOnly variants are the same
      // values without it.
      return volumeType.volumeOptions | 0x1000;
   }
   
   public static final int axisAlignedObjectOnly(VolumeType volumeType) {
      return volumeType.volumeOptions;
   }
   
   public static final int axisAlignedVisible(VolumeType volumeType) {
      return axisAligned(volumeType) | 0x2000;
   }
   
   public static final int axisAlignedVisibleObjectOnly(VolumeType volumeType) {
      return volumeType.volumeOptions | 0x2000;
   }
   
   public static final VolumeType getType(int volumeOptions) {
      // The type bits must equal exactly one of these values; a combination such as 16 | 32, or no
      // type bit, throws IllegalArgumentException.
      switch (volumeOptions & 0xf1) {
         case 16: return VolumeType.BOX;
         case 32: return VolumeType.SPHERE;
         case 128: return VolumeType.CAPSULE;
         case 64: return VolumeType.CYLINDER;
         case 1: return VolumeType.DEFAULT;
         default: throw new IllegalArgumentException();
      }
   }
   
   public static final boolean hasNonCulledFlag(int volumeOptions) {
      return (volumeOptions & 0x4000) != 0;
   }
   
   public static final boolean hasOrientedFlag(int volumeOptions) {
      return (volumeOptions & 0x100) != 0;
   }
   
   public static final boolean hasSubObjectsFlag(int volumeOptions) {
      return (volumeOptions & 0x1000) != 0;
   }
   
   public static final boolean hasVisibleFlag(int volumeOptions) {
      return (volumeOptions & 0x2000) != 0;
   }
   
   public static final boolean isOfType(int volumeOptions, VolumeType volumeType) {
      // True when any bit is shared, so a value with several type bits matches each of those
      // types.
      return (volumeOptions & volumeType.volumeOptions) != 0;
   }
   
   public static final int oriented(VolumeType volumeType) {
      return axisAligned(volumeType) | 0x100;
   }
   
   public static final int orientedObjectOnly(VolumeType volumeType) {
      return axisAlignedObjectOnly(volumeType) | 0x100;
   }
   
   public static final int orientedVisible(VolumeType volumeType) {
      return axisAlignedVisible(volumeType) | 0x100;
   }
   
   public static final int orientedVisibleObjectOnly(VolumeType volumeType) {
      return axisAlignedVisibleObjectOnly(volumeType) | 0x100;
   }
   
   public static final int withDefaultType(int volumeOptions, VolumeType volumeType) {
      // The type is replaced only when the DEFAULT bit 1 is set: for 0x2101 the type bits are
      // cleared to 0x2100 and the given type's bits are ORed in, while a value without bit 1 is
      // returned unchanged.
      return ((volumeOptions & 1) != 0) ? (volumeOptions & ~0xf1) | volumeType.volumeOptions : volumeOptions;
   }
   
   public static final int withNonCulledFlag(int volumeOptions) {
      return volumeOptions | 0x4000;
   }
   
   public static final int withOrientedFlag(int volumeOptions) {
      return volumeOptions | 0x100;
   }
   
   public static final int withSubObjectsFlag(int volumeOptions) {
      return volumeOptions | 0x1000;
   }
   
   public static final int withType(int volumeOptions, VolumeType volumeType) {
      // All type bits are cleared before the new type's bits are ORed in, so the previous type is
      // dropped.
      return (volumeOptions & ~0xf1) | volumeType.volumeOptions;
   }
   
   public static final int withVisibleFlag(int volumeOptions) {
      return volumeOptions | 0x2000;
   }
   
   public static final int withoutNonCulledFlag(int volumeOptions) {
      return volumeOptions & ~0x4000;
   }
   
   public static final int withoutOrientedFlag(int volumeOptions) {
      return volumeOptions & ~0x100;
   }
   
   public static final int withoutSubObjectsFlag(int volumeOptions) {
      return volumeOptions & ~0x1000;
   }
   
   public static final int withoutVisibleFlag(int volumeOptions) {
      return volumeOptions & ~0x2000;
   }
}

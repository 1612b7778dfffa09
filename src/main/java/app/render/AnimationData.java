/*
 * Holds the animation model built from a scene: bone animations, their channels and key frames,
 * and the steps that combine them. AnimationBase.transformFrame fills a channel's result from its
 * source keys, optionally combining each key with another frame sampled at that key's time.
 * SamplerCallback later copies one bone's result into another frame, and MuscleSolver reshapes a
 * bone, its child and grandchild for each key. ChannelSet finds bone animations by name suffix,
 * while InterpolationType and SceneTag turn numeric codes and scene keywords into enum constants.
 */
package app.render;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Circle;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;
import com.ixledex.visibility.Sphere;

import java.util.Iterator;

 public final class AnimationData
 {
   /**
    * A bone's animation together with its channels; children are searched by findChannel, and the
    * solver and part lists are kept alongside them.
    */
   static final class BoneAnimation extends AnimationData.AnimationBase
   {
     String name = null;
     int boneIndex = -1;
     int parentIndex = -1;
     Array<AnimationChannel> children = new Array<AnimationChannel>();
 
     Array<AnimationChannel> keys = null;
 
     Array<MuscleSolver> channels = new Array<MuscleSolver>();
     Array<BoneAnimation> parts = new Array<BoneAnimation>();
 
     /**
      * Linear scan that returns the first channel whose name equals the argument exactly, or null
      * when none matches or the list is empty.
      */
     final AnimationData.AnimationChannel findChannel(String name)
     {
       Iterator iter = children.iterator();
       while (iter.hasNext()) {
         AnimationData.AnimationChannel chan = (AnimationData.AnimationChannel)iter.next();
         if (chan.name.equals(name)) {
           return chan;
         }
       }
 
       return null;
     }
   }
 
   static final class KeyPose
   {
     Vec3 offset;
     float weight;
     Transform transform = new Transform();
   }
 
   static final class AnimationChannel extends AnimationData.AnimationBase
   {
     float weight;
     int boneIndex = -1;
     int parentIndex = -1;
     int frameIndex = -1;
     String name = null;
     String parentName = null;
     boolean enabled = false;
     AnimationData.FrameCallback listener = null;
 
     Array<AnimationChannel> children = new Array<AnimationChannel>();
   }
 
   /**
    * Receives a key frame so a channel can adjust it; SamplerCallback overwrites the frame's key
    * values in place.
    */
   interface FrameCallback
   {
     void apply(KeyFrame frame);
   }
 
   static final class SpanRange
   {
     float[] values;
     float min;
     float max;
   }
 
   /**
    * Positions a bone and its child so both stay on two spheres, one around the bone's position
    * and one around the grandchild's position, with the channel weights as radii.
    */
   static final class MuscleSolver
   {
     private AnimationData.AnimationChannel bone;
     private AnimationData.AnimationChannel child;
     boolean done;
 
     MuscleSolver(AnimationData.AnimationChannel bone, AnimationData.AnimationChannel parent)
     {
       this.bone = bone;
       child = parent;
     }
 
     /**
      * Runs over every key index of the bone's result and edits the bone's and child's transforms
      * in place; the child and its first child must hold at least as many keys as the bone.
      */
     final void solve()
     {
       if (done) {
         return;
       }
 
       // The second sphere is centred on the child's first child, so solving needs that
       // grandchild.
       if (child.children.isEmpty()) {
         throw new RuntimeException("Muscle: bone child missing.");
       }
 
       AnimationData.AnimationChannel second = (AnimationData.AnimationChannel)child.children.get(0);
 
       Vec3 ax1Start = new Vec3();
       Vec3 ax1End = new Vec3();
       Vec3 ax2Start = new Vec3();
       Quat rot1 = new Quat();
       Quat rot2 = new Quat();
       // Keys are matched by index, not by time, so the three result frames must line up key for
       // key.
       int size = bone.result.size();
       for (int i = 0; i < size; i++) {
         Transform t0 = (Transform)bone.result.getValueAt(i);
         Transform t1 = (Transform)child.result.getValueAt(i);
         Transform t2 = (Transform)second.result.getValueAt(i);
 
         t0.getPosition(ax1Start);
         t1.getPosition(ax1End);
         t2.getPosition(ax2Start);
 
         float rad1 = bone.weight;
         float rad2 = child.weight;
 
         // The two spheres meet in a circle; the child's new position is picked on that circle.
         Sphere s0 = new Sphere(ax1Start, rad1);
         Sphere s1 = new Sphere(ax2Start, rad2);
         Circle intersection = s0.intersection(s1);
 
         // The bone's start is projected along the bone-to-child axis onto the circle's plane,
         // then onto the circle itself, giving the point nearest the current bone direction.
         Plane plane0 = intersection.getPlane(new Plane());
         Vec3 planeHit = new Vec3();
         Vec3 axis2 = new Vec3().subtract(ax1End, ax1Start);
         plane0.projectAlongDirection(planeHit, ax1Start, axis2);
         Vec3 hit = intersection.projectPoint(new Vec3(), planeHit);
 
         // The bone's local Z axis is turned toward dir1 by the oriented angle between them about
         // their cross product; a zero angle leaves the rotation untouched.
         Vec3 facing1 = t0.getRotation(rot1).rotate(new Vec3(), Vec3.axisZ);
         Vec3 dir1 = new Vec3().subtract(ax1Start, hit);
         dir1.normalize();
 
         Vec3 axis1 = new Vec3().cross(facing1, dir1);
         float ang1 = facing1.angleOriented(dir1, axis1);
 
         Vec3 facing2 = t1.getRotation(rot2).rotate(new Vec3(), Vec3.axisZ);
         Vec3 dir2 = new Vec3().subtract(hit, ax2Start);
         dir2.normalize();
 
         Vec3 axis2b = facing1.cross(facing2, dir2);
         float ang2 = facing2.angleOriented(dir2, axis2b);
 
         // The turn is combined with any existing rotation; a transform without one just takes the
         // turn.
         if (ang1 != 0.0F) {
           Quat rot = new Quat().setAxisAngle(axis1, ang1);
           if (t0.hasRotation())
             t0.setRotation(rot.multiply(rot, t0.getRotation(rot1)));
           else {
             t0.setRotation(rot);
           }
 
         }
 
         // The child moves before its own turn is applied, so its rotation is computed toward the
         // grandchild from the new point.
         t1.setPosition(hit);
 
         if (ang2 != 0.0F) {
           Quat rot = new Quat().setAxisAngle(axis2b, ang2);
           if (t1.hasRotation())
             t1.setRotation(rot.multiply(rot, t1.getRotation(rot2)));
           else
             t1.setRotation(rot);
         }
       }
     }
   }
 
   static class AnimationBase
   {
     KeyFrame source;
     KeyFrame result;
 
     /**
      * Rebuilds result from scratch on every call with a clone of each source key; source must be
      * set first, and a null frame gives a plain copy.
      */
     final void transformFrame(KeyFrame frame)
     {
       KeyRange range = new KeyRange();
       int size = source.size();
       result = new KeyFrame(size);
       for (int i = 0; i < size; i++) {
         KeyData key = source.getIndex(i).clone();
         // The other frame is sampled at the key's own time, so both frames may hold different key
         // counts.
         if (frame != null) {
           frame.getKeyRange(range, key.time);
           Transform value = (Transform)range.getValue();
           Transform localTransform = (Transform)key.value;
           localTransform.multiply(value, localTransform);
         }
 
         result.insert(key);
       }
     }
   }
 
   public static final class ChannelSet
   {
     Array<BoneAnimation> boneAnims = new Array<BoneAnimation>();
     Array<BoneAnimation> fallback = null;
 
     int frameStart = 0;
     int frameEnd = 0;
     int keyCount = 0;
     int fps = 0;
     int flags = 0;
 
     ChannelSet()
     {
     }
 
     /**
      * Matches by name suffix, so a short name can match several entries; the first match with
      * children wins, otherwise the last match without children, or null if none match.
      */
     final AnimationData.BoneAnimation findBoneAnimation(String name)
     {
       AnimationData.BoneAnimation exact = null;
       Iterator iter = boneAnims.iterator();
       while (iter.hasNext()) {
         AnimationData.BoneAnimation anim = (AnimationData.BoneAnimation)iter.next();
         if (!anim.name.endsWith(name)) {
           continue;
         }
         exact = anim;
 
         if (!anim.children.isEmpty()) {
           return anim;
         }
       }
 
       return exact;
     }
   }
 
   static final class SamplerCallback
     implements AnimationData.FrameCallback
   {
     private AnimationData.ChannelSet owner;
     private int index;
 
     SamplerCallback(AnimationData.ChannelSet channelSet, int boneIndex)
     {
       owner = channelSet;
       index = boneIndex;
     }
 
     /**
      * Overwrites every key in the given frame with the owner's bone animation sampled at that
      * key's time; that animation's result must already be built, for example by transformFrame.
      */
     public final void apply(KeyFrame frame)
     {
       KeyRange range = new KeyRange();
       AnimationData.BoneAnimation anim = (AnimationData.BoneAnimation)owner.boneAnims.get(index);
       int size = frame.size();
       for (int i = 0; i < size; i++) {
         KeyData key = frame.getIndex(i);
         anim.result.getKeyRange(range, key.time);
         Transform value = (Transform)range.getValue();
         Transform localTransform = (Transform)key.value;
         localTransform.set(value);
         frame.setIndex(i, key);
       }
     }
   }
 
   static enum InterpolationType { TCB, Hermite, Bezier1D, Linear, Stepped, Bezier2D, UNKNOWN;
 
     /**
      * Codes 0 to 5 map in declaration order, such as 3 to Linear; any other code, such as -1 or
      * 6, gives UNKNOWN.
      */
     static InterpolationType fromIndex(int index)
     {
       switch (index) {
       case 0:
         return TCB;
       case 1:
         return Hermite;
       case 2:
         return Bezier1D;
       case 3:
         return Linear;
       case 4:
         return Stepped;
       case 5:
         return Bezier2D;
       }
       return UNKNOWN;
     }
   }
 
   static enum SceneTag
   {
     LWSC, PreviewFirstFrame, CurrentFrame, PreviewLastFrame, FramesPerSecond, LoadObjectLayer, ObjectMotion, NumChannels, Channel, Envelope, Key, Behaviors, ParentItem, AddBone, BoneName, BoneRestPosition, BoneRestDirection, BoneRestLength, BoneWeightMapName, BoneMotion, GoalObject, BoneMuscleFlex, BoneMuscleFlexParent, AddNullObject, INTEGER, EMPTY, UNKNOWN;
 
     /**
      * An empty name gives EMPTY, a digit-only name such as "24" gives INTEGER, an exact constant
      * name gives that constant, and anything else, such as "-1", gives UNKNOWN.
      */
     static SceneTag parseTag(String name)
     {
       if (name.equals("")) {
         return EMPTY;
       }
 
       // A name made only of digits is a number
       boolean allDigits = true;
       for (int i = 0; i < name.length(); i++) {
         char ch = name.charAt(i);
         if ((ch < '0') || (ch > '9')) {
           allDigits = false;
           break;
         }
       }
 
       if (allDigits) {
         return INTEGER;
       }
       // valueOf rejects names that are not constants, and that failure is turned into UNKNOWN.
       try {
         return valueOf(name); } catch (Exception e) {
       }
       return UNKNOWN;
     }
   }
 }

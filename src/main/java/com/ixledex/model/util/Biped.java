/*
 * Mirrors the skeletal motions of a two-sided figure. Joint names are grouped into body parts, and
 * left/right joint pairs are registered as symmetries. The mirror methods swap each pair's
 * keyframes and reflect every transform through a plane. The public mirror, mirrorArm and
 * mirrorLeg each call relativeToAbsolute, gather the pairs named in the left or right part,
 * reflect them, then call absoluteToRelative. mirror uses one fixed plane and also reflects torso
 * and head joints in place, while mirrorArm and mirrorLeg rebuild the plane for each key so it
 * passes through a connection joint's position at that key's time.
 */
package com.ixledex.model.util;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.asset.AssetManager;

import java.util.HashSet;
import java.util.Iterator;

public final class Biped {
    
    /**
     * Named group of joints forming one body region; names are held as strings in a raw set, so
     * adding a name twice keeps one entry.
     */
    public static final class BipedPart {
        public final HashSet  jointNames;
        
        public BipedPart () {
            jointNames = new HashSet();
        }
    }
    
    /**
     * Pairs a left joint name with a right one; order matters, so (a, b) and (b, a) are different
     * symmetries.
     */
    public static final class BipedSymmetry {
        public BipedSymmetry (final String jointNameLeft, final String jointNameRight) {
            jointNameL = jointNameLeft;
            jointNameR = jointNameRight;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public final boolean equals (final Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            final BipedSymmetry other = (BipedSymmetry) obj;
            if (!other.jointNameL.equals (jointNameL)) return false;
            if (!other.jointNameR.equals (jointNameR)) return false;
            return true;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public final int hashCode () {
            // Combines both name hashes in long arithmetic and folds the high word into the low;
            // for hashes 1 and 2 this gives (1 + 31) * 31 + 2 = 994, whose high word is zero, so
            // 994 is returned.
            final long result = (jointNameL.hashCode() + 31L) * 31L + jointNameR.hashCode();
            return (int) (result ^ (result >> 32));
        }
        
        public final String jointNameL;
        public final String jointNameR;
    }
    
    public final String     armConnection;
    public final String     legConnection;
    public final BipedPart  head;
    public final BipedPart  torso;
    public final BipedPart  armR;
    public final BipedPart  armL;
    public final BipedPart  legR;
    public final BipedPart  legL;
    /**
     * Holds BipedSymmetry entries; lookups by joint name scan this set linearly.
     */
    public final HashSet    symmetries;
    
    /**
     * Normal of every plane built in the per-key reference mirroring; it points along x, so those
     * planes are parallel to the y-z plane and differ only in the point they pass through.
     */
    private final Vec3      mirrorNormal   = new Vec3 (1, 0, 0);
    
    public Biped (final String armConnectionName, final String legConnectionName) {
        armConnection = armConnectionName;
        legConnection = legConnectionName;
        head = new BipedPart();
        torso = new BipedPart();
        armR = new BipedPart();
        armL = new BipedPart();
        legR = new BipedPart();
        legL = new BipedPart();
        symmetries = new HashSet();
    }
    
    /**
     * For each key in keys, samples referenceKeys at that key's time, places a plane with
     * mirrorNormal through the sampled position, and reflects the key's transform through it in
     * place; keys is changed and returned, not copied.
     */
    private final KeyFrame mirrorKeys (final KeyFrame keys, final KeyFrame referenceKeys) {
        final KeyRange keyRange = new KeyRange();
        final Transform referenceValue = new Transform();
        KeyData referenceKey;
        final Vec3 referencePos = new Vec3();
        final Plane mirrorPlane = new Plane();
        
        for (int i = 0; i < keys.size(); i++) {
            referenceKey = keys.getIndex (i);
            referenceKeys.getKeyRange (keyRange, referenceKey.time);
            keyRange.getValue (referenceValue);
            referenceValue.getPosition (referencePos);
            mirrorPlane.setFromNormal (mirrorNormal, referencePos);
            // The cast needs every key value to be a Transform; mirrorTransform edits that object,
            // and setIndex stores the same key back.
            Biped.mirrorTransform ( (Transform) referenceKey.value, mirrorPlane);
            keys.setIndex (i, referenceKey);
        }
        
        return keys;
    }
        
    /**
     * Reflects every key value through one fixed plane, writing each transform back at its index
     * and returning the same keyframe object.
     */
    private static KeyFrame mirrorKeys (final KeyFrame keys, final Plane mirrorPlane) {
        Transform transform;
        
        for (int i = 0; i < keys.size(); i++) {
            transform = (Transform) keys.getValueAt (i);
            Biped.mirrorTransform (transform, mirrorPlane);
            keys.setValueAt (i, transform);
        }
        
        return keys;
    }

    /**
     * Returns the first symmetry, in the set's iteration order, that names jName on either side,
     * or null when none does.
     */
    private final BipedSymmetry findSymmetry (final String jName) {
        for (final Iterator iter = symmetries.iterator(); iter.hasNext();) {
            final BipedSymmetry symm = (BipedSymmetry) iter.next();
            if (symm.jointNameL.equals (jName) || symm.jointNameR.equals (jName)) { return symm; }
        }
        
        return null;
    }
    
    /**
     * A pair is found from both its left and its right joint name, but the result set keeps it
     * once because BipedSymmetry defines equality on both names, so each pair is swapped only once
     * later.
     */
    private final HashSet collectSymmetries (final BipedPart leftPart, final BipedPart rightPart) {
        final HashSet result = new HashSet();
        
        for (final Iterator iter = leftPart.jointNames.iterator(); iter.hasNext();) {
            final String jName = (String) iter.next();
            final BipedSymmetry symm = findSymmetry (jName);
            if (symm != null) result.add (symm);
        }
        
        for (final Iterator iter = rightPart.jointNames.iterator(); iter.hasNext();) {
            final String jName = (String) iter.next();
            final BipedSymmetry symm = findSymmetry (jName);
            if (symm != null) result.add (symm);
        }
        
        return result;
    }
    
    
    /**
     * Reflects position and orientation separately; the vector and the quaternion are each
     * mirrored onto themselves before being set back.
     */
    private static void mirrorTransform (final Transform transform, final Plane mirrorPlane) {
        final Vec3 position = new Vec3();
        transform.getPosition (position);
        mirrorPlane.mirrorPoint (position, position);
        transform.setPosition (position);
        final Quat orientation = new Quat();
        transform.getRotation (orientation);
        mirrorPlane.mirrorOrientation (orientation, orientation);
        transform.setRotation (orientation);
    }
    
    /**
     * Reflects the keys of each joint named in the part in place, with no swap between joints.
     */
    private static void mirrorJoints (final JointMotion jointMotion, final BipedPart bipedPart, final Plane mirrorPlane) {
        for (final Iterator iter = bipedPart.jointNames.iterator(); iter.hasNext();) {
            final String jointName = (String) iter.next();
            mirrorKeys (jointMotion.getJoint (jointName).keys, mirrorPlane);
        }
    }
    
    private static void mirrorSymmetries (final JointMotion jointMotion, final HashSet symmetries, final Plane mirrorPlane) {
        for (final Iterator iter = symmetries.iterator(); iter.hasNext();) {
            final BipedSymmetry symm = (BipedSymmetry) iter.next();
            final Joint jointL = jointMotion.getJoint (symm.jointNameL);
            final Joint jointR = jointMotion.getJoint (symm.jointNameR);
            // help keeps the left keys because the next line replaces jointL.keys; the right joint
            // then receives the left's original keys, mirrored, which completes the swap.
            final KeyFrame help = jointL.keys;
            jointL.keys = Biped.mirrorKeys (jointR.keys, mirrorPlane);
            jointR.keys = Biped.mirrorKeys (help, mirrorPlane);
        }
    }
    
    /**
     * Same swap as mirrorSymmetries, but each key is reflected about a plane through the named
     * center joint's position at that key's time; that position is read from the center joint's
     * own keys, which stay unchanged.
     */
    private final void mirrorSymmetriesAbout (final JointMotion jointMotion, final HashSet symmetries, final String mirroredJointName) {
        KeyFrame mirrorSpace;
        Joint jointL;
        Joint  jointR;
        KeyFrame help;
        
        final Joint centerJoint = jointMotion.getJoint (mirroredJointName);
        mirrorSpace = centerJoint.keys;
        
        for (final Iterator iter = symmetries.iterator(); iter.hasNext();) {
            final BipedSymmetry symm = (BipedSymmetry) iter.next();
            jointL = jointMotion.getJoint (symm.jointNameL);
            jointR = jointMotion.getJoint (symm.jointNameR);
            help = jointL.keys;
            jointL.keys = mirrorKeys (jointR.keys, mirrorSpace);
            jointR.keys = mirrorKeys (help, mirrorSpace);
        }
    }
    
    /**
     * Builds a model with a new asset manager around one motion. The skeleton is built from the
     * joint motion and given that motion, and only then are bind-pose matrices made, before the
     * animation is added and set as current.
     */
    public static final Model motionToModel (final Motion motion) {
        final Model model = new Model (new AssetManager());
        model.skeleton = new Skeleton (motion.jointMotion);
        model.skeleton.addMotion (motion.jointMotion);
        model.skeleton.makeBindPoseMatrices();
        model.addAnimation (motion.animation);
        model.getAnimationContext().setAnimation (motion.animation);
        return model;
    }
    
    /**
     * collectSymmetries reads only names, so it can run before the conversion. Legs and arms are
     * swapped, then torso and head joints are reflected in place, and the motion is converted
     * back. Limb joints listed in no symmetry are not changed.
     */
    public final void mirror (final JointMotion jointMotion, final Plane mirrorPlane) {
        final HashSet symmetriesLeg = collectSymmetries (legL, legR);
        final HashSet symmetriesArm = collectSymmetries (armL, armR);
        jointMotion.relativeToAbsolute();
        Biped.mirrorSymmetries (jointMotion, symmetriesLeg, mirrorPlane);
        Biped.mirrorSymmetries (jointMotion, symmetriesArm, mirrorPlane);
        Biped.mirrorJoints (jointMotion, torso, mirrorPlane);
        Biped.mirrorJoints (jointMotion, head, mirrorPlane);
        jointMotion.absoluteToRelative();
    }
    
    /**
     * Applies the single-plane mirror to every motion of the skeleton, reading the motion count
     * once up front.
     */
    public final void mirror (final Skeleton skeleton, final Plane mirrorPlane) {
        for (int i = 0, num = skeleton.getNumMotions(); i < num; i++) {
            mirror (skeleton.getMotion(i), mirrorPlane);
        }
    }
    
    /**
     * Swaps and reflects only the arm pairs, with the plane origin following the armConnection
     * joint; leg, torso and head keys change only through the two conversions.
     */
    public final void mirrorArm (final JointMotion jointMotion) {
        jointMotion.relativeToAbsolute();
        final HashSet symms = collectSymmetries (armL, armR);
        mirrorSymmetriesAbout (jointMotion, symms, armConnection);
        jointMotion.absoluteToRelative();
    }
    
    public final void mirrorArm (final Skeleton skeleton) {
        for (int i = 0, num = skeleton.getNumMotions(); i < num; i++) {
            mirrorArm (skeleton.getMotion(i));
        }
    }
    
    /**
     * Leg counterpart of mirrorArm, with the plane following the legConnection joint.
     */
    public final void mirrorLeg (final JointMotion jointMotion) {
        jointMotion.relativeToAbsolute();
        final HashSet symms = collectSymmetries (legL, legR);
        mirrorSymmetriesAbout (jointMotion, symms, legConnection);
        jointMotion.absoluteToRelative();
    }
    
    public final void mirrorLeg (final Skeleton skeleton) {
        for (int i = 0, num = skeleton.getNumMotions(); i < num; i++) {
            mirrorLeg (skeleton.getMotion(i));
        }
    }
}

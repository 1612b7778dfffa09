/*
 * Wraps a native cone-twist constraint that is allocated in the constructor and afterwards reached
 * only through the inherited typedConstraintId handle. The constructor picks a one-body or
 * two-body native allocation depending on whether b is null, then stores this object as the native
 * user pointer. Every public method first asserts that the handle is non-null, then passes its
 * arguments to a static native method. Getters that fill a Transform or Vec3 write into the
 * caller's object and return that same object.
 */
package com.ixledex.physics.constraints;

import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * A cone-twist constraint on one rigid body, or between two rigid bodies.
 */
public final class ConeTwistConstraint extends Constraint {

    public ConeTwistConstraint(RigidBody a, RigidBody b,
            Transform frameA, Transform frameB) {
        super(Type.coneTwist, a, b);

        long aId = getCollisionObjectId(a);

        PhysicWorld.assertNotNull(frameA);
        // With b null, frameB is neither checked nor passed on: nAlloc1 builds a constraint on
        // body a alone from frameA.
        if (b == null) {
            typedConstraintId = nAlloc1(aId, frameA);
        } else {
            long bId = getCollisionObjectId(b);
            PhysicWorld.assertNotNull(frameB);
            typedConstraintId = nAlloc(aId, bId, frameA, frameB);
        }
        // The handle is asserted before it is used to store the back-reference, so the user
        // pointer is never written through a handle that failed the check.
        PhysicWorld.assertNotNull(typedConstraintId);
        /*
         * Enable a back-reference from the native constraint to this
         * ConeTwistConstraint.
         */
        nSetUserPointer(typedConstraintId, this);
    }

    /**
     * The two-body allocation takes both body ids and both frames; nAlloc1 is the one-body form
     * with a single id and frame.
     */
    native private static long nAlloc(long aId, long bId, Transform frameA,
            Transform frameB);

    native private static long nAlloc1(long aId, Transform frameA);

    native private static boolean nGetAngularOnly(long constraintId);

    native private static float nGetDamping(long constraintId);

    native private static void nGetFrameOffsetA(long constraintId,
            Transform storeResult);

    native private static void nGetFrameOffsetB(long constraintId,
            Transform storeResult);

    native private static boolean nGetMotorEnabled(long constraintId);

    native private static void nGetPointForAngle(long constraintId,
            Vec3 storeVector, float angleInRadians, float length);

    native private static float nGetSwingSpan1(long constraintId);

    native private static float nGetSwingSpan2(long constraintId);

    native private static float nGetTwistAngle(long constraintId);

    native private static float nGetTwistSpan(long constraintId);

    native private static void nSetAngularOnly(long constraintId,
            boolean newValue);

    native private static void nSetDamping(long constraintId, float newValue);

    native private static void nSetFrames(long constraintId, Transform frameA,
            Transform frameB);

    native private static void nSetLimit(long constraintId, float swingSpan1,
            float swingSpan2, float twistSpan);

    native private static void nSetMaxMotorImpulse(long constraintId,
            float maxImpulse, boolean isAppliedGlobally);

    native private static void nSetMotorEnabled(long constraintId,
            boolean newValue);

    native private static void nSetMotorTarget(long constraintId, Quat target,
            boolean isAppliedGlobally);

    public final float getDamping() {
        PhysicWorld.assertNotNull(typedConstraintId);
        float result = nGetDamping(typedConstraintId);
        return result;
    }

    /**
     * Fills storeResult with the frame offset for body A and returns it, so one Transform can be
     * reused across calls.
     */
    public final Transform getFrameOffsetA(Transform storeResult) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(storeResult);
        nGetFrameOffsetA(typedConstraintId, storeResult);

        return storeResult;
    }

    /**
     * Same pattern as getFrameOffsetA, but reads the frame offset for body B.
     */
    public final Transform getFrameOffsetB(Transform storeResult) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(storeResult);
        nGetFrameOffsetB(typedConstraintId, storeResult);

        return storeResult;
    }

    /**
     * Writes into storeVector the point computed natively from angleInRadians and length, then
     * returns storeVector itself.
     */
    final public Vec3 getPointForAngle(Vec3 storeVector, float angleInRadians,
            float length) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(storeVector);
        nGetPointForAngle(typedConstraintId, storeVector, angleInRadians, length);
        return storeVector;
    }

    /**
     * Reads the first swing span from the native constraint; getSwingSpan2 and getTwistSpan read
     * the other two values that setLimit takes.
     */
    final public float getSwingSpan1() {
        PhysicWorld.assertNotNull(typedConstraintId);
        float result = nGetSwingSpan1(typedConstraintId);
        return result;
    }

    final public float getSwingSpan2() {
        PhysicWorld.assertNotNull(typedConstraintId);
        float result = nGetSwingSpan2(typedConstraintId);
        return result;
    }

    final public float getTwistAngle() {
        PhysicWorld.assertNotNull(typedConstraintId);
        float result = nGetTwistAngle(typedConstraintId);
        return result;
    }

    final public float getTwistSpan() {
        PhysicWorld.assertNotNull(typedConstraintId);
        float result = nGetTwistSpan(typedConstraintId);
        return result;
    }

    public final boolean isAngularOnly() {
        PhysicWorld.assertNotNull(typedConstraintId);
        boolean result = nGetAngularOnly(typedConstraintId);
        return result;
    }

    final public boolean isMotorEnabled() {
        PhysicWorld.assertNotNull(typedConstraintId);
        boolean result = nGetMotorEnabled(typedConstraintId);
        return result;
    }

    final public void setAngularOnly(boolean angularOnly) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetAngularOnly(typedConstraintId, angularOnly);
    }

    final public void setDamping(float damping) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetDamping(typedConstraintId, damping);
    }

    /**
     * Both frames are required here, unlike in the constructor, where frameB may be left out for a
     * one-body constraint.
     */
    final public void setFrames(Transform frameA, Transform frameB) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(frameA);
        PhysicWorld.assertNotNull(frameB);
        nSetFrames(typedConstraintId, frameA, frameB);
    }

    /**
     * The three spans are forwarded as given, with no range checks on the Java side.
     */
    final public void setLimit(float swingSpan1, float swingSpan2,
            float twistSpan) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetLimit(typedConstraintId, swingSpan1, swingSpan2, twistSpan);
    }

    /**
     * isAppliedGlobally is forwarded unchanged together with the impulse limit; setMotorTarget
     * takes the same flag.
     */
    final public void setMaxMotorImpulse(float maxMotorImpulse,
            boolean isAppliedGlobally) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetMaxMotorImpulse(typedConstraintId, maxMotorImpulse,
                isAppliedGlobally);
    }

    /**
     * Only switches the motor on or off; the target and impulse limit are set separately through
     * setMotorTarget and setMaxMotorImpulse.
     */
    final public void setMotorEnabled(boolean newValue) {
        PhysicWorld.assertNotNull(typedConstraintId);
        nSetMotorEnabled(typedConstraintId, newValue);
    }

    /**
     * The target quaternion must be non-null and is passed on with isAppliedGlobally to the native
     * motor target.
     */
    final public void setMotorTarget(Quat target, boolean isAppliedGlobally) {
        PhysicWorld.assertNotNull(typedConstraintId);
        PhysicWorld.assertNotNull(target);
        nSetMotorTarget(typedConstraintId, target, isAppliedGlobally);
    }
}

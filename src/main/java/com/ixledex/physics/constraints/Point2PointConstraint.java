/*
 * Wrapper over a native point-to-point constraint that pins a pivot on one body to a pivot on a
 * second body, or to a single body's own pivot when no second body is given. The constructor
 * allocates the native object, stores its handle in typedConstraintId and registers this Java
 * object on it. Damping, impulse clamp and pivot accessors then forward to native methods with
 * that handle.
 */
package com.ixledex.physics.constraints;

import com.ixledex.math.Vec3;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * Point to point constraint between a rigid body and an optional second body, each with a pivot
 * point.
 */
public final class Point2PointConstraint extends Constraint {

  /**
   * Creates the native constraint. Without a second body only the first body and its pivot are
   * used.
   */
  public Point2PointConstraint(final RigidBody rbA, final RigidBody rbB, final Vec3 pivotA,
      final Vec3 pivotB) {
    // The superclass is given the type and both bodies first; rbB may be null here.
    super(Constraint.Type.point2Point, rbA, rbB);

    final long idA = getCollisionObjectId(rbA);

    PhysicWorld.assertNotNull(pivotA);

    // Without a second body, pivotB is never checked or read, so it may be null in that case.
    if (rbB == null) {
      typedConstraintId = nAlloc1(idA, pivotA);

    } else {
      final long idB = getCollisionObjectId(rbB);
      PhysicWorld.assertNotNull(pivotB);

      typedConstraintId = nAlloc(idA, idB, pivotA, pivotB);
    }

    PhysicWorld.assertNotNull(typedConstraintId);

    // This object is registered on the native constraint only after the handle has been checked.
    nSetUserPointer(typedConstraintId, this);
  }

  public final float getDamping() {
    PhysicWorld.assertNotNull(typedConstraintId);

    return nGetDamping(typedConstraintId);
  }

  public final float getImpulseClamp() {
    PhysicWorld.assertNotNull(typedConstraintId);

    return nGetImpulseClamp(typedConstraintId);
  }

  /**
   * Writes pivot A into the caller's Vec3 and returns that same object, so a vector can be reused;
   * getPivotInB does the same for pivot B.
   */
  public final Vec3 getPivotInA(final Vec3 pivotInA) {
    PhysicWorld.assertNotNull(typedConstraintId);
    PhysicWorld.assertNotNull(pivotInA);

    nGetPivotInA(typedConstraintId, pivotInA);

    return pivotInA;
  }

  public final Vec3 getPivotInB(final Vec3 pivotInB) {
    PhysicWorld.assertNotNull(typedConstraintId);
    PhysicWorld.assertNotNull(pivotInB);

    nGetPivotInB(typedConstraintId, pivotInB);

    return pivotInB;
  }

  public final void setDamping(final float damping) {
    PhysicWorld.assertNotNull(typedConstraintId);

    nSetDamping(typedConstraintId, damping);
  }

  /**
   * Despite its name, this sets the two pivot points through nSetPivots, and both vectors must be
   * non-null.
   */
  public final void setFrames(final Vec3 pivotInA, final Vec3 pivotInB) {
    PhysicWorld.assertNotNull(typedConstraintId);

    PhysicWorld.assertNotNull(pivotInA);
    PhysicWorld.assertNotNull(pivotInB);

    nSetPivots(typedConstraintId, pivotInA, pivotInB);
  }

  public final void setImpulseClamp(final float impulseClamp) {
    PhysicWorld.assertNotNull(typedConstraintId);

    nSetImpulseClamp(typedConstraintId, impulseClamp);
  }

  private static native long nAlloc(long rbA, long rbB, Vec3 pivotA, Vec3 pivotB);

  private native static long nAlloc1(long rbA, Vec3 pivotA);

  private native static float nGetDamping(long constraintId);

  private native static float nGetImpulseClamp(long constraintId);

  private native static void nGetPivotInA(long constraintId, Vec3 pivot);

  private native static void nGetPivotInB(long constraintId, Vec3 pivot);

  private native static void nSetDamping(long constraintId, float damping);

  private native static void nSetPivots(long constraintId, Vec3 pivotInA, Vec3 pivotInB);

  private native static void nSetImpulseClamp(long constraintId, float impulseClamp);

}

/*
 * Java wrappers over native physics-engine hinge constraints, each holding a native handle in
 * typedConstraintId. The constructor allocates the native hinge, with one or two bodies depending
 * on whether a second body is given, and then registers this Java object on it. Every later getter
 * or setter passes that handle through PhysicWorld.assertNotNull and forwards to a private static
 * native method, so the native object holds all limit, motor and frame state. Transform and Quat
 * arguments are handed straight to native code.
 */
package com.ixledex.physics.constraints;

import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * A {@link Constraint} that restricts two bodies to one rotational degree of freedom.
 */
public final class HingeConstraint extends Constraint {
  /**
   * Creates the native hinge. Without a second body only the first body and its frame are used.
   */
  public HingeConstraint(final RigidBody rb, final RigidBody rbOther,
      final Transform frameA, final Transform frameB) {
    // The superclass constructor must run first, so that the type and both bodies are recorded
    // before any native allocation happens here.
    super(Constraint.Type.hinge, rb, rbOther);

    // The first body is required in both branches, so its collision object id is looked up before
    // choosing between the single-body and two-body hinge.
    final long idA = getCollisionObjectId(rb);

    PhysicWorld.assertNotNull(frameA);

    // A null second body selects the single-body form, where frameB and rbOther are never read, so
    // frameB may be null in that case.
    if (rbOther == null) {
      typedConstraintId = nAlloc1(idA, frameA);

    } else {
      // Only in the two-body branch are the second body's id and frameB needed, so frameB is
      // checked here rather than at the top.
      final long idB = getCollisionObjectId(rbOther);
      PhysicWorld.assertNotNull(frameB);

      typedConstraintId = nAlloc(idA, idB, frameA, frameB);
    }

    // The returned native handle is checked before it is stored as user pointer, so registration
    // never happens on an unchecked handle.
    PhysicWorld.assertNotNull(typedConstraintId);

    // Hands this Java object to the native constraint, after allocation, because the handle must
    // exist before anything can be attached to it.
    nSetUserPointer(typedConstraintId, this);
  }

  /**
   * Fills the caller's Transform with frame A and returns that same instance, so one Transform can
   * be reused across calls without allocating; frame B works the same way below.
   */
  public final Transform getFrameOffsetA(final Transform transform) {
    PhysicWorld.assertNotNull(typedConstraintId);
    PhysicWorld.assertNotNull(transform);

    nGetFrameOffsetA(typedConstraintId, transform);

    return transform;
  }

  public final Transform getFrameOffsetB(final Transform transform) {
    PhysicWorld.assertNotNull(typedConstraintId);
    PhysicWorld.assertNotNull(transform);

    nGetFrameOffsetB(typedConstraintId, transform);

    return transform;
  }

  public final float getHingeAngle() {
    PhysicWorld.assertNotNull(typedConstraintId);

    return nGetHingeAngle(typedConstraintId);
  }

  public final float getLowerLimit() {
    PhysicWorld.assertNotNull(typedConstraintId);

    return nGetLowerLimit(typedConstraintId);
  }

  public final float getMaxMotorImpulse() {
    PhysicWorld.assertNotNull(typedConstraintId);

    return nGetMaxMotorImpulse(typedConstraintId);
  }

  public final float getMotorTargetVelocity() {
    PhysicWorld.assertNotNull(typedConstraintId);

    return nGetMotorTargetVelocity(typedConstraintId);
  }

  public final float getUpperLimit() {
    PhysicWorld.assertNotNull(typedConstraintId);

    return nGetUpperLimit(typedConstraintId);
  }

  /**
   * isAngularOnly, isEnableAngularMotor and isMotorEnabled each read a flag through a separate
   * native getter.
   */
  public final boolean isAngularOnly() {
    PhysicWorld.assertNotNull(typedConstraintId);

    return nGetAngularOnly(typedConstraintId);
  }

  public final boolean isEnableAngularMotor() {
    PhysicWorld.assertNotNull(typedConstraintId);

    return nGetEnableAngularMotor(typedConstraintId);
  }

  public final boolean isMotorEnabled() {
    PhysicWorld.assertNotNull(typedConstraintId);

    return nGetMotorEnabled(typedConstraintId);
  }

  /**
   * if true, only use the orientation of rigid bodies.
   */
  public final void setAngularOnly(final boolean angularOnly) {
    PhysicWorld.assertNotNull(typedConstraintId);

    nSetAngularOnly(typedConstraintId, angularOnly);
  }

  /**
   * Both frames are replaced in one native call, and each must be non-null, even for a hinge built
   * without a second body.
   */
  public final void setFrames(final Transform transformA, final Transform transformB) {
    PhysicWorld.assertNotNull(typedConstraintId);

    PhysicWorld.assertNotNull(transformA);
    PhysicWorld.assertNotNull(transformB);

    nSetFrames(typedConstraintId, transformA, transformB);
  }

  /**
   * The low and high values go to native code unchanged; no ordering or range check is made on the
   * Java side.
   */
  public final void setLimit(final float low, final float high) {
    PhysicWorld.assertNotNull(typedConstraintId);

    nSetLimit(typedConstraintId, low, high);
  }

  public final void setMaxMotorImpulse(final float maxMotorImpulse) {
    PhysicWorld.assertNotNull(typedConstraintId);

    nSetMaxMotorImpulse(typedConstraintId, maxMotorImpulse);
  }

  public final void setMotorEnabled(final boolean enabled) {
    PhysicWorld.assertNotNull(typedConstraintId);

    nSetMotorEnabled(typedConstraintId, enabled);
  }

  /**
   * Sets the motor flag, target velocity and maximum impulse in a single native call, unlike the
   * one-argument overload that touches only the flag.
   */
  public final void setMotorEnabled(final boolean enableMotor,
      final float targetVelocity, final float maxMotorImpulse) {
    PhysicWorld.assertNotNull(typedConstraintId);

    nSetMotorEnabledAngular(typedConstraintId, enableMotor, targetVelocity, maxMotorImpulse);
  }

  /**
   * Two overloads give the motor target either as an angle or as a rotation quaternion, each with
   * the time step dt; only the quaternion form checks its argument.
   */
  public final void setMotorTarget(final float targetAngle, final float dt) {
    PhysicWorld.assertNotNull(typedConstraintId);

    nSetMotorTarget(typedConstraintId, targetAngle, dt);
  }

  public final void setMotorTarget(final Quat qAinB, final float dt) {
    PhysicWorld.assertNotNull(typedConstraintId);
    PhysicWorld.assertNotNull(qAinB);

    nSetMotorTarget2(typedConstraintId, qAinB, dt);
  }

  /**
   * nAlloc and nAlloc1 return the native handle for the two-body and single-body hinge; the
   * constructor stores whichever it calls.
   */
  private native static long nAlloc(long rbA, long rbB, Transform frameA, Transform frameB);

  private native static long nAlloc1(long rbA, Transform frameA);

  private native static boolean nGetAngularOnly(long constraintId);

  private native static boolean nGetEnableAngularMotor(long constraintId);

  private native static void nGetFrameOffsetA(long constraintId, Transform frame);

  private native static void nGetFrameOffsetB(long constraintId, Transform frame);

  private native static float nGetHingeAngle(long constraintId);

  private native static float nGetLowerLimit(long constraintId);

  private native static float nGetMaxMotorImpulse(long constraintId);

  private native static boolean nGetMotorEnabled(long constraintId);

  private native static float nGetMotorTargetVelocity(long constraintId);

  private native static float nGetUpperLimit(long constraintId);

  private native static void nSetAngularOnly(long constraintId, boolean angularOnly);

  private native static void nSetFrames(long constraintId, Transform frameA, Transform frameB);

  private native static void nSetLimit(long constraintId, float lowerLimit, float upperLimit);

  private native static void nSetMaxMotorImpulse(long constraintId, float maxMotorImpulse);

  private native static void nSetMotorEnabled(long constraintId, boolean enabled);

  private native static void nSetMotorEnabledAngular(long constraintId, boolean enableMotor,
      float targetVelocity, float maxMotorImpulse);

  private native static void nSetMotorTarget(long constraintId, float targetAngle, float dt);

  private native static void nSetMotorTarget2(long constraintId, Quat qAinB, float dt);

}

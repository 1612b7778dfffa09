package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

/**
 * A rigid body simulated in a {@linkplain PhysicWorld physics world}, backed
 * by a native rigid body. A body with zero mass is static; a kinematic body is
 * moved by user code rather than by the simulation (see
 * {@link #setKinematic(boolean)}).
 */
public final class RigidBody extends CollisionObject {
    // *************************************************************************
    // fields
    private long rigidBodyId;
    // *************************************************************************
    // constructors

    /**
     * Construct a rigid body of the specified mass.
     *
     * @param world (not null, alias created)
     * @param shape (may be null, alias created)
     * @param mass the initial mass
     * @param world_transform the initial transform (not null)
     * @param doGetMotionState flag passed to the native allocation
     */
    protected RigidBody(PhysicWorld world, CollisionShape shape, float mass,
            Transform world_transform, boolean doGetMotionState) {
        super(world);
        // The temporary transform from applyCollisionTransformOnStack is only needed for the
        // native allocation. It is released right after nAlloc, so any new early exit must still
        // free it.
        Transform historicXform =
                applyCollisionTransformOnStack(shape, world_transform);
        // A null shape is handed to the native side as id 0.
        long shapeId = (shape == null) ? 0 : shape.getCollisionShapeId();
        rigidBodyId = nAlloc(shapeId, mass, historicXform, doGetMotionState);
        MemoryAllocator.free(historicXform);
        // The java field is set only after the native body exists, so it always matches the shape
        // passed to nAlloc.
        this.collisionShape = shape;
        /*
         * Enable a back-reference from the native rigid body to this
         * java rigid body.
         */
        PhysicWorld.assertNotNull(rigidBodyId);
        // The back-reference is installed only once the id is known to be non-zero. destroy clears
        // it before the native body is deleted.
        nSetUserPointer(rigidBodyId, this);
    }
    // *************************************************************************
    // native private methods

    native private static long nAlloc(long collisionShapeId,
            float mass, Transform world_transform, boolean doGetMotionState);

    native private static void nApplyCentralForce(long rigidBodyId,
            Vec3 force);

    native private static void nApplyCentralImpulse(long rigidBodyId,
            Vec3 impulse);

    native private static void nApplyForce(long rigidBodyId, Vec3 force,
            Vec3 relPoint);

    native private static void nApplyImpulse(long rigidBodyId, Vec3 impulse,
            Vec3 relPoint);

    native private static void nApplyTorque(long rigidBodyId, Vec3 torque);

    native private static void nApplyTorqueImpulse(long rigidBodyId,
            Vec3 torqueImpulse);

    native private static void nClearForces(long rigidBodyId);

    native private static void nDelete(long rigidBodyId);

    native private static float nGetAngularDamping(long rigidBodyId);

    native private static void nGetAngularFactor(long rigidBodyId, Vec3 storeVec);

    native private static void nGetAngularVelocity(long rigidBodyId, Vec3 storeVec);

    native private static void nGetGravity(long rigidBodyId, Vec3 storeVec);

    native private static float nGetLinearDamping(long rigidBodyId);

    native private static void nGetLinearFactor(long rigidBodyId, Vec3 storeVec);

    native private static void nGetLinearVelocity(long rigidBodyId, Vec3 storeVec);

    native private static float nGetMass(long rigidBodyId);

    native private static int nGetNumConstraints(long rigidBodyId);

    native private static void nGetTotalForce(long rigidBodyId, Vec3 storeVec);

    native private static void nGetTotalTorque(long rigidBodyId, Vec3 storeVec);

    native private static void nSetAngularDamping(long rigidBodyId,
            float factor);

    native private static void nSetAngularFactor(long rigidBodyId, Vec3 factor);

    native private static void nSetAngularVelocity(long rigidBodyId, Vec3 vec);

    native private static void nSetCollisionShape(long rigidBodyId,
            long collisionShapeId, long dynamicsWorldId);

    native private static void nSetGravity(long rigidBodyId, Vec3 gravity);

    native private static void nSetLinearDamping(long rigidBodyId, float factor);

    native private static void nSetLinearFactor(long rigidBodyId, Vec3 factor);

    native private static void nSetLinearVelocity(long rigidBodyId, Vec3 vec);

    native private static boolean nSetMass(long rigidBodyId, float mass,
            long dynamicsWorldId, boolean isDynamic);
    // *************************************************************************
    // new public methods

    /**
     * Apply a force to the center of this body.
     *
     * @param force (not null)
     */
    final public void applyCentralForce(Vec3 force) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(force);
        nApplyCentralForce(rigidBodyId, force);
    }

    /**
     * Apply an impulse to the center of this body.
     *
     * @param force (not null)
     */
    final public void applyCentralImpulse(Vec3 force) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(force);
        nApplyCentralImpulse(rigidBodyId, force);
    }

    /**
     * Apply a force to this body.
     *
     * @param force (not null)
     * @param offset (not null)
     */
    final public void applyForce(Vec3 force, Vec3 offset) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(force);
        PhysicWorld.assertNotNull(offset);
        nApplyForce(rigidBodyId, force, offset);
    }

    /**
     * Apply an impulse to this body.
     *
     * @param force (not null)
     * @param offset (not null)
     */
    final public void applyImpulse(Vec3 force, Vec3 offset) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(force);
        PhysicWorld.assertNotNull(offset);
        nApplyImpulse(rigidBodyId, force, offset);
    }

    /**
     * Apply torque to this body.
     *
     * @param torque (not null)
     */
    final public void applyTorque(Vec3 torque) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(torque);
        nApplyTorque(rigidBodyId, torque);
    }

    /**
     * Apply a torque impulse to this body.
     *
     * @param torque (not null)
     */
    final public void applyTorqueImpulse(Vec3 torque) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(torque);
        nApplyTorqueImpulse(rigidBodyId, torque);
    }

    /**
     * Clear all forces from this body.
     */
    final public void clearForces() {
        PhysicWorld.assertNotNull(rigidBodyId);
        nClearForces(rigidBodyId);
    }

    /**
     * Destroys this rigid body, releasing native resources. The rigid body
     * should not have any constraints.
     */
    @Override
    final public void destroy() {
        // An id of 0 marks a destroyed body, so calling destroy a second time does nothing.
        if (rigidBodyId != 0L) {
            // This check runs only with assertions enabled. Without them, a body that still has
            // constraints is deleted anyway.
            assert getNumConstraints() == 0;
            // The back-reference is cleared before deletion, so the native side never points at
            // this object once the native body is gone.
            nSetUserPointer(rigidBodyId, null);
            nDelete(rigidBodyId);
            // Resetting the id makes the assertNotNull checks in the other methods catch any use
            // after destroy.
            rigidBodyId = 0L;
        }
    }

    /**
     * Access the angular damping.
     *
     * @return the angular damping factor
     */
    final public float getAngularDamping() {
        PhysicWorld.assertNotNull(rigidBodyId);
        float factor = nGetAngularDamping(rigidBodyId);
        return factor;
    }

    /**
     * Copy the angular factor, which scales the effect of applied torques.
     *
     * @param storeVec storage for the result (not null)
     */
    final public void getAngularFactor(Vec3 storeVec) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(storeVec);
        nGetAngularFactor(rigidBodyId, storeVec);
    }

    /**
     * Copy the angular velocity of this body.
     *
     * @param storeVec storage for the result (not null)
     * @return {@code storeVec} (the argument, for convenience)
     */
    final public Vec3 getAngularVelocity(Vec3 storeVec) {
        // Getters that take a storage argument write into it and return that same object, so calls
        // can be chained.
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(storeVec);
        nGetAngularVelocity(rigidBodyId, storeVec);

        return storeVec;
    }

    /**
     * Returns 0 once the body has been destroyed.
     */
    @Override
    protected final long getCollisionObjectId() {
        return rigidBodyId;
    }

    /**
     * Enumerate the constraints that involve this body.
     *
     * @return the constraints, as reported by the physics world
     */
    final public Constraint[] getConstraints() {
        // Unlike most methods here, this does not check the id. The answer comes from the world,
        // not from the native body.
        Constraint[] result = physicWorld.getConstraints(this);
        return result;
    }

    /**
     * Copy the gravity vector.
     *
     * @param storeVec storage for the result (not null)
     * @return {@code storeVec} (the argument, for convenience)
     */
    final public Vec3 getGravity(Vec3 storeVec) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(storeVec);
        nGetGravity(rigidBodyId, storeVec);

        return storeVec;
    }

    /**
     * Access the linear damping.
     *
     * @return the linear damping factor
     */
    final public float getLinearDamping() {
        PhysicWorld.assertNotNull(rigidBodyId);
        float factor = nGetLinearDamping(rigidBodyId);
        return factor;
    }

    /**
     * Copy the linear factor, which scales the effect of applied forces.
     *
     * @param storeVec storage for the result (not null)
     */
    final public void getLinearFactor(Vec3 storeVec) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(storeVec);
        nGetLinearFactor(rigidBodyId, storeVec);
    }

    /**
     * Copy the linear velocity of this body.
     *
     * @param storeVec storage for the result (not null)
     * @return {@code storeVec} (the argument, for convenience)
     */
    final public Vec3 getLinearVelocity(Vec3 storeVec) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(storeVec);

        nGetLinearVelocity(rigidBodyId, storeVec);
        return storeVec;
    }

    /**
     * Read the mass of this body.
     *
     * @return the mass
     */
    final public float getMass() {
        PhysicWorld.assertNotNull(rigidBodyId);
        float mass = nGetMass(rigidBodyId);
        return mass;
    }

    /**
     * Count the constraints that involve this body.
     *
     * @return count
     */
    final public int getNumConstraints() {
        PhysicWorld.assertNotNull(rigidBodyId);
        int count = nGetNumConstraints(rigidBodyId);
        return count;
    }

    /**
     * Copy the total force applied to this body.
     *
     * @param storeVec storage for the result (not null)
     */
    final public void getTotalForce(Vec3 storeVec) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(storeVec);
        nGetTotalForce(rigidBodyId, storeVec);
    }

    /**
     * Copy the total torque applied to this body.
     *
     * @param storeVec storage for the result (not null)
     */
    final public void getTotalTorque(Vec3 storeVec) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(storeVec);
        nGetTotalTorque(rigidBodyId, storeVec);
    }

    /**
     * Set the angular damping.
     *
     * @param factor the desired factor
     */
    final public void setAngularDamping(float factor) {
        PhysicWorld.assertNotNull(rigidBodyId);
        nSetAngularDamping(rigidBodyId, factor);
    }

    /**
     * Alter the angular factor, which scales the effect of applied torques.
     *
     * @param factor the desired factor
     */
    final public void setAngularFactor(Vec3 factor) {
        PhysicWorld.assertNotNull(rigidBodyId);
        nSetAngularFactor(rigidBodyId, factor);
    }

    /**
     * Directly set the angular velocity of this body.
     *
     * @param vec (not null)
     */
    final public void setAngularVelocity(Vec3 vec) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(vec);
        nSetAngularVelocity(rigidBodyId, vec);
    }

    @Override
    final public void setCollisionShape(CollisionShape newShape) {
        // The shape cannot be swapped while constraints involve this body. The exception carries
        // no message.
        if (getNumConstraints() != 0) {
            throw new IllegalStateException();
        }
        // The transform is read before the native shape swap and written back after it, so the
        // body keeps its placement across the change.
        Transform relocate = MemoryAllocator.allocTransform();
        this.getTransform(relocate);

        // A null shape is passed as id 0, as in the constructor.
        long shapeId = (newShape == null) ? 0L
                : newShape.getCollisionShapeId();
        long spaceId = physicWorld.getDynamicsWorldId();
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(spaceId);
        nSetCollisionShape(rigidBodyId, shapeId, spaceId);
        /*
         * Update the java halves of the shape objects.
         */
        this.collisionShape = newShape;
        // The transform is restored only after the java field points at the new shape. The
        // temporary is freed last.
        this.setTransform(relocate);
        MemoryAllocator.free(relocate);
    }

    /**
     * Directly set the gravity vector.
     *
     * @param vec the gravity vector (not null)
     */
    final public void setGravity(Vec3 vec) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(vec);
        nSetGravity(rigidBodyId, vec);
    }

    /**
     * Alter whether this body is kinematic.
     *
     * @param isKinematic true&rarr;kinematic, false&rarr;dynamic
     */
    final public void setKinematic(boolean isKinematic) {

        // The current flags are read first so that every other flag bit survives when bit 2 is
        // toggled.
        int flags = getCollisionFlags();
        // collision flag 2 marks a kinematic object
        if (isKinematic) {
            // For example, flags 5 become 7. Deactivation is disabled so the body is not put to
            // sleep while user code moves it.
            setCollisionFlags(flags | 2);
            setActivationState(ActivationState.disableDeactivation);
        } else {
            // For example, flags 7 become 5. The body is set active again so the simulation
            // resumes moving it.
            setCollisionFlags(flags & ~2);
            setActivationState(ActivationState.activeTag);
        }
    }

    /**
     * Alter the linear damping.
     *
     * @param factor desired damping factor
     */
    final public void setLinearDamping(float factor) {
        PhysicWorld.assertNotNull(rigidBodyId);
        nSetLinearDamping(rigidBodyId, factor);
    }

    /**
     * Alter the linear factor, which scales the effect of applied forces.
     *
     * @param factor the desired factor
     */
    final public void setLinearFactor(Vec3 factor) {
        PhysicWorld.assertNotNull(rigidBodyId);
        nSetLinearFactor(rigidBodyId, factor);
    }

    /**
     * Directly set the linear velocity of this body.
     *
     * @param vec (not null)
     */
    final public void setLinearVelocity(Vec3 vec) {
        PhysicWorld.assertNotNull(rigidBodyId);
        PhysicWorld.assertNotNull(vec);
        nSetLinearVelocity(rigidBodyId, vec);
    }

    /**
     * Alter the mass of this body.
     *
     * @param mass the desired mass
     */
    final public void setMass(float mass) {
        setMass(mass, true);
    }

    /**
     * Alter the mass of this body. A non-zero mass is rejected for a body
     * whose shape is a BVH triangle mesh.
     *
     * @param mass the desired mass
     * @param doUpdateWorldManifolds flag passed to the native call
     */
    final public void setMass(float mass, boolean doUpdateWorldManifolds) {
        // This is an exact float comparison. Setting the same mass again does nothing: no shape
        // check, no native call and no activation.
        float prevMass = getMass();
        if (mass != prevMass) {
            // Zero mass is always allowed, and a null shape always passes. A non-zero mass on a
            // BVH triangle shape is refused before anything native changes, so a rejected call
            // leaves the body as it was.
            if (mass != 0f) {
                CollisionShape shape1 = getCollisionShape();
                if (shape1 != null && shape1.getType() == CollisionShape.Type.bvhTriangles) {
                    throw new IllegalArgumentException(
                            "Dynamic rigid body is not compatible with "
                            + shape1.getType() + " collision shape.");
                }
            }

            long spaceId = physicWorld.getDynamicsWorldId();
            PhysicWorld.assertNotNull(rigidBodyId);
            PhysicWorld.assertNotNull(spaceId);
            // The native call reports whether the body should be woken, and activate runs only
            // when it says so.
            boolean activated =
                    nSetMass(rigidBodyId, mass, spaceId, doUpdateWorldManifolds);
            if (activated) {
                activate();
            }
        }
    }

    /**
     * Alter the transform of this body, then set its linear and angular
     * velocities to zero.
     *
     * @param world_transform the desired transform
     */
    public final void setTransformAndStop(Transform world_transform) {
        // The transform is set first, then both velocities are zeroed.
        setTransform(world_transform);
        stop();
    }

    /**
     * Stop moving this body in space.
     */
    public final void stop() {
        // Both linear and angular velocity are set from the shared zero vector.
        setLinearVelocity(Vec3.zero);
        setAngularVelocity(Vec3.zero);
    }
}

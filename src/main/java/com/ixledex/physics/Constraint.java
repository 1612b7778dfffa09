package com.ixledex.physics;

/**
 * Wraps a native constraint on one rigid body, or between two. The subclass allocates the native
 * constraint into typedConstraintId; {@link PhysicWorld#addConstraint(Constraint)} makes it act.
 */
public abstract class Constraint implements INative {
    public enum Type {
        point2Point, hinge, coneTwist, dof6Spring
    }

    final RigidBody rigidBodyA;
    final RigidBody rigidBodyB;
    protected long typedConstraintId;

    /**
     * @param a the constrained body (not null)
     * @param b the second body, or null to hold a to the world
     */
    protected Constraint(Type type, RigidBody a, RigidBody b) {
        super();

        PhysicWorld.assertNotNull(a);

        this.rigidBodyA = a;
        this.rigidBodyB = b;
    }

    /**
     * The native id of a body that must not be destroyed.
     */
    protected static long getCollisionObjectId(RigidBody body) {
        PhysicWorld.assertNotNull(body);

        long id = body.getCollisionObjectId();

        PhysicWorld.assertNotNull(id);

        return id;
    }

    private native static void nDelete(long constraintId);

    protected native static void nSetUserPointer(long constraintId, Constraint constraint);

    /**
     * Frees the native constraint, which also leaves its world. A second call does nothing.
     */
    @Override
    public final void destroy() {
        if (typedConstraintId != 0) {
            nSetUserPointer(typedConstraintId, null);
            nDelete(typedConstraintId);
            typedConstraintId = 0;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();

        destroy();
    }
}

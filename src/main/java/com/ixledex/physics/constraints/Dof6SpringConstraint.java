package com.ixledex.physics.constraints;

import com.ixledex.math.Transform;
import com.ixledex.physics.Constraint;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;

/**
 * A six degrees of freedom constraint with springs, on one rigid body or between two, holding
 * the frames of the bodies together.
 */
public final class Dof6SpringConstraint extends Constraint {
    /**
     * Without a second body only the first body and frameA are used.
     */
    public Dof6SpringConstraint(RigidBody a, RigidBody b, Transform frameA, Transform frameB) {
        super(Type.dof6Spring, a, b);

        long aId = getCollisionObjectId(a);

        PhysicWorld.assertNotNull(frameA);
        if (b == null) {
            typedConstraintId = nAlloc1(aId, frameA);
        } else {
            long bId = getCollisionObjectId(b);
            PhysicWorld.assertNotNull(frameB);
            typedConstraintId = nAlloc(aId, bId, frameA, frameB);
        }
        PhysicWorld.assertNotNull(typedConstraintId);

        nSetUserPointer(typedConstraintId, this);
    }

    native private static long nAlloc(long aId, long bId, Transform frameA, Transform frameB);

    native private static long nAlloc1(long aId, Transform frameA);
}

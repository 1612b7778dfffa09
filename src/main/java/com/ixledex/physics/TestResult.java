/*
 * Holds one collision-test hit: the object that was hit and a hit fraction, stored together by
 * set, plus a hit point and a hit normal kept in two Vec3 instances that are created once with the
 * result and never replaced.
 */
package com.ixledex.physics;

import com.ixledex.math.Vec3;

/**
 * Description of an object hit by a collision test.
 */
public final class TestResult {
    private CollisionObject hitCollisionObject;
    private float hitFraction;
    private final Vec3 hitPoint = new Vec3();
    private final Vec3 hitNormal = new Vec3();
    // *************************************************************************
    // constructors

    protected TestResult() {
    }
    // *************************************************************************
    // new public methods

    public final CollisionObject getHitCollisionObject() {
        // Null and zero until set is first called, since the constructor assigns nothing.
        return hitCollisionObject;
    }

    public final float getHitFraction() {
        return hitFraction;
    }

    /**
     * Both vector getters return the stored fields themselves, so writing to a returned vector
     * changes this result.
     */
    public final Vec3 getHitNormal() {
        return hitNormal;
    }

    public final Vec3 getHitPoint() {
        return hitPoint;
    }
    // *************************************************************************
    // new protected methods

    protected final void set(CollisionObject collisionObject, float hitFraction) {
        this.hitCollisionObject = collisionObject;
        this.hitFraction = hitFraction;
    }
}

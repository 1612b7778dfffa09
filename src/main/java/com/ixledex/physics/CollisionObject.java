/*
 * Base class for physics bodies whose state lives in a native object, identified by the id each
 * subclass supplies through getCollisionObjectId. Most getters and setters fetch that id, pass it
 * to PhysicWorld.assertNotNull, and forward to a native call. Two transforms are kept apart: the
 * native world transform includes the collision shape's local offset, while getTransform and
 * setTransform work with the object's center and remove or add that offset. Activation states and
 * collision flags are carried as native integers.
 */
package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryAllocator;

public abstract class CollisionObject implements INative {
    /**
     * Native activation states; codes 1 to 5 map in declaration order to activeTag through
     * disableSimulation, and unknown stands for any other code.
     */
    public enum ActivationState {
        unknown,
        activeTag,
        islandSleeping,
        wantsDeactivation,
        disableDeactivation,
        disableSimulation;

        /**
         * Any code outside 1 to 5, including 0 or a negative number, yields unknown rather than an
         * error.
         */
        protected final static ActivationState get(int value) {
            switch (value) {
                case 1:
                    return activeTag;
                case 2:
                    return islandSleeping;
                case 3:
                    return wantsDeactivation;
                case 4:
                    return disableDeactivation;
                case 5:
                    return disableSimulation;
                default:
                    return unknown;
            }
        }

        /**
         * Inverse of get for codes 1 to 5; unknown has no native code and throws
         * IllegalArgumentException, so setActivationState(unknown) fails here.
         */
        protected final int getNativeValue() {
            switch (this) {
                case activeTag:
                    return 1;
                case islandSleeping:
                    return 2;
                case wantsDeactivation:
                    return 3;
                case disableDeactivation:
                    return 4;
                case disableSimulation:
                    return 5;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Bit masks within the native collision flags; they are tested with a bitwise AND, so both can
     * be set at the same time.
     */
    protected final static int STATIC_OBJECT = 1;
    protected final static int KINEMATIC_OBJECT = 2;

    /**
     * World this object belongs to; setCollisionShape sends its dynamics world id along with the
     * new shape.
     */
    protected final PhysicWorld physicWorld;

    /**
     * Java-side reference to the current shape, updated by setCollisionShape; getTransform and
     * setTransform read its local transform from here.
     */
    protected CollisionShape collisionShape;
    private Object userObject;

    public CollisionObject(PhysicWorld physicWorld) {
        super();
        this.physicWorld = physicWorld;
    }

    /**
     * Returns a newly allocated transform that the caller must pass to MemoryAllocator.free. With
     * a shape, the result is set to the product of transform and the shape's local transform as
     * computed by Transform.multiply, turning a center transform into the stored world transform.
     * With no shape, the result is a plain copy.
     */
    protected final static Transform applyCollisionTransformOnStack(CollisionShape shape, Transform transform) {
        Transform result = MemoryAllocator.allocTransform();

        if (shape != null) {
            shape.getTransform(result);
            result.multiply(transform, result);
        } else {
            result.set(transform);
        }

        return result;
    }

    /**
     * Maps a native id back to its Java wrapper through the stored user pointer; id 0 gives null
     * without making a native call.
     */
    protected static CollisionObject getCollisionObject(long objectID) {
        return objectID == 0 ? null : nGetUserPointer(objectID);
    }

    private native static void nActivate(long id);

    private native static int nGetActivationState(long id);

    private native static int nGetCollisionFlags(long id);

    private native static float nGetFriction(long id);

    private native static float nGetRestitution(long id);

    private native static float nGetRollingFriction(long id);

    private native static void nGetTransform(long id, Transform dest);

    private native static CollisionObject nGetUserPointer(long id);

    private native static boolean nIsActive(long id);

    private native static void nSetActivationState(long id, int state);

    private native static void nSetCollisionFlags(long id, int flags);

    private native static void nSetCollisionShape(long id, long shapeID, long worldID);

    private native static void nSetFriction(long id, float friction);

    private native static void nSetRestitution(long id, float restitution);

    private native static void nSetRollingFriction(long id, float rollingFriction);

    private native static void nSetTransform(long id, Transform value);

    protected native static void nSetUserPointer(long id, CollisionObject object);

    /**
     * Each native-forwarding method here fetches the id from the subclass again on every call and
     * checks it with PhysicWorld.assertNotNull before calling into native code.
     */
    public final void activate() {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        nActivate(objectID);
    }

    @Override
    public void destroy() {
        throw new RuntimeException();
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();

        destroy();
    }

    public final ActivationState getActivationState() {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        return ActivationState.get(nGetActivationState(objectID));
    }

    protected final int getCollisionFlags() {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        return nGetCollisionFlags(objectID);
    }

    /**
     * Supplies the handle that every native call in this class uses.
     */
    protected abstract long getCollisionObjectId();

    public final CollisionShape getCollisionShape() {
        return collisionShape;
    }

    public final float getFriction() {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        return nGetFriction(objectID);
    }

    /**
     * Bouncing
     */
    public final float getRestitution() {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        return nGetRestitution(objectID);
    }

    public final float getRollingFriction() {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        return nGetRollingFriction(objectID);
    }

    /**
     * Returns the transform of the collision object without the local transform of its collision shape.
     *
     * @param dest result
     * @return dest
     */
    public final Transform getTransform(Transform dest) {
        // Starts from the native world transform, which includes the shape's local offset, then
        // removes that offset by multiplying with its inverse, undoing
        // applyCollisionTransformOnStack. An identity local transform is skipped because removing
        // it would not change dest.
        getWorldTransform(dest);

        CollisionShape shape = getCollisionShape();
        if (shape != null) {
            Transform temp = MemoryAllocator.allocTransform();
            shape.getTransform(temp);
            if (!temp.isIdentity())
                dest.multiplyInverse(dest, temp);
            MemoryAllocator.free(temp);
        }

        return dest;
    }

    public final Object getUserObject() {
        return userObject;
    }

    public final Transform getWorldTransform(Transform dest) {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);
        PhysicWorld.assertNotNull(dest);

        nGetTransform(objectID, dest);

        return dest;
    }

    public final boolean hasContactResponse() {
        // 4 = no contact response flag
        return (getCollisionFlags() & 4) == 0;
    }

    public final boolean isActive() {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        return nIsActive(objectID);
    }

    public final boolean isKinematicObject() {
        return (getCollisionFlags() & KINEMATIC_OBJECT) != 0;
    }

    public final boolean isStaticObject() {
        return (getCollisionFlags() & STATIC_OBJECT) != 0;
    }

    public final void setActivationState(ActivationState state) {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        nSetActivationState(objectID, state.getNativeValue());
    }

    protected final void setCollisionFlags(int flags) {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        nSetCollisionFlags(objectID, flags);
    }

    /**
     * Reads the center transform before the shape is swapped and writes it back afterwards, so the
     * center stays where it was while the native world transform takes on the new shape's local
     * offset. The order matters: collisionShape must still hold the old shape when getTransform
     * runs and the new one when setTransform runs. A null shape is sent as id 0, and setTransform
     * also activates the object.
     */
    public void setCollisionShape(CollisionShape shape) {
        Transform transform = MemoryAllocator.allocTransform();
        getTransform(transform);

        long collObjID = getCollisionObjectId();
        long collShapID = shape != null ? shape.getCollisionShapeId() : 0;
        long worldID = physicWorld.getDynamicsWorldId();

        PhysicWorld.assertNotNull(collObjID);
        PhysicWorld.assertNotNull(worldID);

        nSetCollisionShape(collObjID, collShapID, worldID);

        collisionShape = shape;

        setTransform(transform);

        MemoryAllocator.free(transform);
    }

    public final void setContactResponse(boolean contactResponse) {
        // Read-modify-write of the flags: false sets bit 4, true clears it, and the other bits are
        // kept. Example: flags 1 become 5 when contact response is disabled, and 5 become 1 again
        // when it is enabled.
        if (!contactResponse)
            setCollisionFlags(getCollisionFlags() | 4);
        else
            setCollisionFlags(getCollisionFlags() & ~4);
    }

    public final void setFriction(float friction) {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        nSetFriction(objectID, friction);
    }

    /**
     * Bouncing
     *
     * @param restitution bouncing
     */
    public final void setRestitution(float restitution) {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        nSetRestitution(objectID, restitution);
    }

    public final void setRollingFriction(float rollingFriction) {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);

        nSetRollingFriction(objectID, rollingFriction);
    }

    /**
     * Set a new transformation for the collision object. (with activation)
     *
     * @param transform transformation of the collision object
     */
    public final void setTransform(Transform transform) {
        setTransform(transform, true);
    }

    /**
     * Set a new transformation for the collision object.
     *
     * @param centerTransform transformation of the collision object
     * @param activate        if true, activate the collision object
     */
    public final void setTransform(Transform centerTransform, boolean activate) {
        // Turns the center transform into the stored world transform by adding the shape's local
        // offset; the temporary is freed after the native write.
        Transform collTransform = applyCollisionTransformOnStack(getCollisionShape(), centerTransform);
        setWorldTransform(collTransform, activate);
        MemoryAllocator.free(collTransform);
    }

    public final void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    /**
     * Set a new transformation for the collision object. (with activation)
     *
     * @param collisionTransform transformation of the collision object
     */
    public final void setWorldTransform(Transform collisionTransform) {
        setWorldTransform(collisionTransform, true);
    }

    /**
     * Set a new transformation for the collision object.
     *
     * @param collisionTransform transformation of the collision object
     * @param activate           if true, activate the collision object
     */
    public final void setWorldTransform(Transform collisionTransform, boolean activate) {
        long objectID = getCollisionObjectId();

        PhysicWorld.assertNotNull(objectID);
        PhysicWorld.assertNotNull(collisionTransform);

        nSetTransform(objectID, collisionTransform);

        // activate() runs only after the new transform has been written natively.
        if (activate)
            activate();
    }
}

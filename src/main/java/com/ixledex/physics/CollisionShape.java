/*
 * Wraps a native collision shape of one fixed Type, registering this instance as the handle's user
 * pointer so that getCollisionShape can map handles back to wrappers. Each type-specific accessor
 * throws IllegalStateException on a type mismatch, then forwards to a native call and converts the
 * result into box, sphere, capsule, cylinder, plane, hull or geometry objects. Compound shapes
 * also hold their child wrappers in a Java array next to the native child list. A local transform
 * is stored only on the Java side, and CollisionObject uses it to offset the shape from the
 * object's center.
 */
package com.ixledex.physics;

import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.GeometryData;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

public final class CollisionShape implements INative {
    /**
     * Fixed at construction; decides which accessors may be called without throwing.
     */
    private final Type type;
    /**
     * Local offset held only in Java; no native call in this class reads or writes it.
     */
    private final Transform transform;
    /**
     * Holds Java references to the children added to a compound shape; it is null for every other
     * type.
     */
    private final Array children;
    /**
     * Native handle; destroy resets it to 0.
     */
    private long nativeID;

    /**
     * The native handle must be nonzero; the user pointer is set so that native lookups of this
     * handle lead back to this wrapper.
     */
    protected CollisionShape(Type type, long nativeID) {
        super();

        this.type = type;
        this.nativeID = nativeID;
        this.transform = new Transform();

        PhysicWorld.assertNotNull(nativeID);
        nSetUserPointer(nativeID, this);

        children = type != Type.compound ? null : new Array();
    }

    /**
     * Id 0 gives null; any other id returns the wrapper that was registered in the constructor.
     */
    protected static CollisionShape getCollisionShape(long shapeID) {
        return shapeID == 0 ? null : nGetUserPointer(shapeID);
    }

    private native static void nAddCompoundChildShape(long compoundShapeID, Transform localTransform, long childShapeID);

    private native static void nCompoundClearChilds(long compoundShapeID);

    private native static void nDelete(long shapeID);

    private native static void nGetBoxHalfExtents(long boxID, Vec3 dest);

    private native static void nGetBvhTrianglesGeometry(long bvhTrigsID, GeometryBuilder dest);

    private native static float nGetCapsuleHalfHeight(long capsuleID);

    private native static float nGetCapsuleRadius(long capsuleID);

    private native static long nGetCompoundChildShape(long shapeID, int index);

    private native static void nGetCompoundChildTransform(long shapeID, int index, Transform dest);

    private native static int nGetCompoundNumChildShapes(long shapeID);

    private native static float[] nGetConvexHullPoints(long shapeID);

    private native static GeometryData nGetConvexHullVolume(long shapeID);

    private native static float nGetCylinderHalfHeight(long cylinderID);

    private native static float nGetCylinderRadius(long cylinderID);

    private native static float nGetMargin(long shapeID);

    private native static void nGetPlane(long planeID, Plane dest);

    private native static float nGetSphereRadius(long sphereID);

    private native static CollisionShape nGetUserPointer(long shapeID);

    private native static boolean nSetBoxHalfExtents(long boxID, Vec3 halfExtents);

    private native static boolean nSetCapsuleSize(long capsuleID, float radius, float height);

    private native static boolean nSetCompoundChildTransform(long shapeID, int index, Transform transform);

    private native static boolean nSetCylinderSize(long cylinderID, float radius, float height);

    private native static boolean nSetSphereRadius(long sphereID, float radius);

    private native static void nSetUserPointer(long shapeID, CollisionShape shape);

    /**
     * Only a compound shape may take children, and a compound child is rejected, so nesting is one
     * level deep. The native add runs first and the wrapper is stored afterwards, so the Java list
     * follows the order of the native additions.
     */
    public final void addChildShape(Transform localTransform, CollisionShape shape) {
        if (type != Type.compound || shape.type == Type.compound)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);
        PhysicWorld.assertNotNull(localTransform);
        PhysicWorld.assertNotNull(shape.nativeID);

        nAddCompoundChildShape(nativeID, localTransform, shape.nativeID);
        children.add(shape);
    }

    @Override
    public final void destroy() {
        // Runs at most once: the nonzero check together with the reset to 0 makes repeat calls,
        // including the one from finalize, do nothing.
        if (nativeID != 0) {
            if (children != null)
                children.clear();

            nSetUserPointer(nativeID, null);
            nDelete(nativeID);

            nativeID = 0;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();

        destroy();
    }

    public final void getBox(Box dest) {
        if (type != Type.box)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        // The native half extents go into max, and min is max times -1, so the box is centered on
        // the origin; half extents (1, 2, 3) give min (-1, -2, -3) and max (1, 2, 3).
        nGetBoxHalfExtents(nativeID, dest.getMax());
        dest.getMin().multiply(dest.getMax(), -1.0f);
    }

    public final GeometryData getBvhTriangles() {
        if (type != Type.bvhTriangles)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        // The native side fills the builder, and build turns it into geometry data.
        GeometryBuilder builder = new GeometryBuilder();
        nGetBvhTrianglesGeometry(nativeID, builder);
        return builder.build();
    }

    public final void getCapsule(Capsule dest) {
        if (type != Type.capsule)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        // The full height is twice the native half height, and the bottom point lies one radius
        // beyond that half height. Example: half height 1 and radius 0.5 give height 2 and bottom
        // (0, -1.5, 0).
        float halfHeight = nGetCapsuleHalfHeight(nativeID);
        float radius = nGetCapsuleRadius(nativeID);
        dest.setRadius(radius);
        dest.setHeight(halfHeight * 2.0f);

        Vec3 temp = MemoryAllocator.allocVec3();
        temp.set(0.0f, -halfHeight - radius, 0.0f);
        dest.setBottom(temp);
        MemoryAllocator.free(temp);
    }

    public final CollisionShape getChildShape(int index) {
        if (type != Type.compound)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);
        // The child count is read natively on each call, and assertIndex checks index against it.
        PhysicWorld.assertIndex(index, getNumChildShapes());

        // Converts the child's native handle back to its registered wrapper, or to null for handle
        // 0.
        return getCollisionShape(nGetCompoundChildShape(nativeID, index));
    }

    /**
     * Returns the transform of a compound child shape.
     *
     * @param index child shape index
     * @param dest  destination transform
     */
    public final void getChildTransform(int index, Transform dest) {
        if (type != Type.compound)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);
        PhysicWorld.assertIndex(index, getNumChildShapes());
        PhysicWorld.assertNotNull(dest);

        nGetCompoundChildTransform(nativeID, index, dest);
    }

    protected final long getCollisionShapeId() {
        return nativeID;
    }

    /**
     * Returns the points of this convex hull.
     *
     * @return points
     */
    public final Vec3Array getConvexHull() {
        if (type != Type.convexHull)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        // The native call returns a flat float array; it is checked with assertResult and then
        // wrapped as a Vec3Array.
        float[] buffer = nGetConvexHullPoints(nativeID);

        PhysicWorld.assertResult(buffer);

        return new Vec3Array(buffer);
    }

    /**
     * Returns a volume for rendering of this convex hull.
     *
     * @return volume
     */
    public final GeometryData getConvexHullVolume() {
        if (type != Type.convexHull)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        GeometryData volume = nGetConvexHullVolume(nativeID);

        PhysicWorld.assertResult(volume);

        return volume;
    }

    public final void getCylinder(Cylinder dest) {
        if (type != Type.cylinder)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        // Unlike the capsule, the bottom lies exactly half the height below the origin: half
        // height 2 gives height 4 and bottom (0, -2, 0).
        float halfHeight = nGetCylinderHalfHeight(nativeID);
        float radius = nGetCylinderRadius(nativeID);
        dest.setHeight(halfHeight * 2.0f);
        dest.setRadius(radius);

        Vec3 temp = MemoryAllocator.allocVec3();
        temp.set(0.0f, -halfHeight, 0.0f);
        dest.setBottom(temp);
        MemoryAllocator.free(temp);
    }

    /**
     * Returns the collision margin.
     *
     * @return collision margin
     */
    public final float getMargin() {
        PhysicWorld.assertNotNull(nativeID);

        return nGetMargin(nativeID);
    }

    /**
     * Returns the number of compound child shapes.
     *
     * @return number of child shapes
     */
    public final int getNumChildShapes() {
        if (type != Type.compound)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        return nGetCompoundNumChildShapes(nativeID);
    }

    public final void getPlane(Plane dest) {
        if (type != Type.plane)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        nGetPlane(nativeID, dest);
    }

    public final void getSphere(Sphere dest) {
        if (type != Type.sphere)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        dest.setRadius(nGetSphereRadius(nativeID));
        // Only the radius comes from native code; the center is set to the origin, and any offset
        // lives in the separate local transform.
        dest.setCenter(Vec3.zero);
    }

    public final Transform getTransform(Transform dest) {
        dest.set(transform);
        return dest;
    }

    public final Type getType() {
        return type;
    }

    /**
     * Box, sphere, cylinder, capsule and convex hull count as convex, while triangle meshes,
     * planes and compounds do not. The default branch is reached only by a Type constant that is
     * not listed in this switch.
     */
    public final boolean isConvex() {
        switch (getType()) {
            case box:
            case sphere:
            case cylinder:
            case capsule:
            case convexHull:
                return true;

            case bvhTriangles:
            case plane:
            case compound:
                return false;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Like the other protected setters below, this checks the type first and returns the boolean
     * result of the native call.
     */
    protected final boolean setBoxShapeHalfExtents(Vec3 halfExtends) {
        if (getType() != Type.box)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);
        PhysicWorld.assertNotNull(halfExtends);

        return nSetBoxHalfExtents(nativeID, halfExtends);
    }

    protected final boolean setCapsuleShapeSize(float radius, float height) {
        if (getType() != Type.capsule)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        return nSetCapsuleSize(nativeID, radius, height);
    }

    /**
     * Sets the transformation of a compound child shape.
     *
     * @param index        child shape index
     * @param newTransform new transform
     */
    protected final boolean setCompoundShapeChildTransform(int index, Transform newTransform) {
        if (getType() != Type.compound)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);
        PhysicWorld.assertNotNull(newTransform);
        PhysicWorld.assertIndex(index, getNumChildShapes());

        return nSetCompoundChildTransform(nativeID, index, newTransform);
    }

    /**
     * Sets the child shapes of a compound shape.
     */
    protected final boolean setCompoundShapeChilds(PhysicWorld world, ConvexDecomposition convexDecomposition) {
        // Clears both the native and the Java children first, so a null decomposition leaves an
        // empty compound; both paths return true. Each hull becomes a new convex hull shape
        // created through world, added as a child whose transform has only its position set to
        // that hull's offset.
        if (getType() != Type.compound)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        nCompoundClearChilds(nativeID);
        children.clear();

        if (convexDecomposition != null) {
            for (int i = 0; i < convexDecomposition.getNumConvexHulls(); ++i) {
                Vec3Array points = convexDecomposition.getConvexHull(i);
                Vec3 midpoint = convexDecomposition.getOffset(i);

                CollisionShape shape = world.createConvexHullCollisionShape(points);
                Transform transform = new Transform();
                transform.setPosition(midpoint);
                addChildShape(transform, shape);
            }
            return true;
        }
        return true;
    }

    protected final boolean setCylinderShapeSize(float radius, float height) {
        if (getType() != Type.cylinder)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        return nSetCylinderSize(nativeID, radius, height);
    }

    /**
     * Sets the radius of the sphere.
     *
     * @param radius radius of the sphere
     */
    protected final boolean setSphereShapeRadius(float radius) {
        if (getType() != Type.sphere)
            throw new IllegalStateException();

        PhysicWorld.assertNotNull(nativeID);

        return nSetSphereRadius(nativeID, radius);
    }

    /**
     * Sets the local transform of this collision shape.
     *
     * @param transform transform to set
     */
    public final void setTransform(Transform transform) {
        // Only the Java-side copy changes and nothing is sent natively; CollisionObject reads this
        // transform when it converts between center and world transforms.
        this.transform.set(transform);
    }

    public enum Type {
        box, sphere, cylinder, capsule,
        convexHull, bvhTriangles,
        plane,
        compound;
    }
}

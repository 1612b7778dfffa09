package com.ixledex.physics;

import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.util.Array;

/**
 * A native dynamics world: the factory of shapes and rigid bodies, and the owner of constraints
 * and actions. {@link #update(long)} advances it in fixed steps of {@link #STEP_MS} milliseconds,
 * calling the step listener around each step; the time left over waits for the next update.
 */
public final class PhysicWorld {
    static {
        System.loadLibrary("ixledexphysics");
    }

    public static final long STEP_MS = 10L;
    /**
     * Steps one update may take at most; older time is dropped so that a long frame does not
     * make the next one longer.
     */
    private static final int MAX_STEPS = 10;

    private long worldId;
    private long pendingMs;
    private IStepListener stepListener;
    private final Array<Constraint> constraints = new Array<Constraint>();
    private final Array<ActionInterface> actions = new Array<ActionInterface>();

    public PhysicWorld() {
        super();

        worldId = nCreate();
    }

    public static void assertNotNull(long id) {
        if (id == 0)
            throw new IllegalStateException("No native object (destroyed or not created)");
    }

    public static void assertNotNull(Object object) {
        if (object == null)
            throw new NullPointerException();
    }

    public static void assertIndex(int index, int size) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException(index + " not in [0, " + size + ")");
    }

    public static void assertResult(Object result) {
        if (result == null)
            throw new IllegalStateException("The native call gave no result");
    }

    private native static long nCreate();

    private native static void nDelete(long worldId);

    private native static void nStep(long worldId, float deltaTime);

    private native static void nAddRigidBody(long worldId, long rigidBodyId);

    private native static void nAddConstraint(long worldId, long constraintId);

    private native static void nAddAction(long worldId, long actionId);

    private native static long nCreateShape(int type);

    private native static long nCreatePlaneShape(float a, float b, float c, float d);

    private native static long nCreateConvexHullShape(float[] points);

    private native static long nCreateBvhShape(float[] triangles);

    private native static float[] nGetContacts(long worldId);

    private native static long nRayTest(long worldId, Vec3 from, Vec3 to, float[] hit);

    /**
     * Runs the action at the start of each step until the world is destroyed.
     */
    public final void addAction(IAction action) {
        assertNotNull(worldId);
        assertNotNull(action);

        ActionInterface actionInterface = new ActionInterface(this, action);
        actions.add(actionInterface);
        nAddAction(worldId, actionInterface.nativeID);
    }

    /**
     * Makes the constraint act on its bodies from the next step.
     */
    public final void addConstraint(Constraint constraint) {
        assertNotNull(worldId);
        assertNotNull(constraint.typedConstraintId);

        constraints.add(constraint);
        nAddConstraint(worldId, constraint.typedConstraintId);
    }

    public final CollisionShape createBoxCollisionShape(Vec3 halfExtents) {
        CollisionShape shape = new CollisionShape(CollisionShape.Type.box, nCreateShape(CollisionShape.Type.box.ordinal()));
        shape.setBoxShapeHalfExtents(halfExtents);
        return shape;
    }

    public final CollisionShape createSphereCollisionShape(float radius) {
        CollisionShape shape = new CollisionShape(CollisionShape.Type.sphere, nCreateShape(CollisionShape.Type.sphere.ordinal()));
        shape.setSphereShapeRadius(radius);
        return shape;
    }

    /**
     * @param height height along y, without the caps
     */
    public final CollisionShape createCapsuleCollisionShape(float radius, float height) {
        CollisionShape shape = new CollisionShape(CollisionShape.Type.capsule, nCreateShape(CollisionShape.Type.capsule.ordinal()));
        shape.setCapsuleShapeSize(radius, height);
        return shape;
    }

    /**
     * @param height height along y
     */
    public final CollisionShape createCylinderCollisionShape(float radius, float height) {
        CollisionShape shape = new CollisionShape(CollisionShape.Type.cylinder, nCreateShape(CollisionShape.Type.cylinder.ordinal()));
        shape.setCylinderShapeSize(radius, height);
        return shape;
    }

    public final CollisionShape createPlaneCollisionShape(Plane plane) {
        return new CollisionShape(CollisionShape.Type.plane, nCreatePlaneShape(plane.getA(), plane.getB(), plane.getC(), plane.getD()));
    }

    /**
     * A static triangle mesh of the geometry's faces.
     */
    public final CollisionShape createBvhTrianglesCollisionShape(GeometryData geometry) {
        Vec3Array positions = geometry.getVertices().positions;
        Faces faces = geometry.getFaceData().faces;
        float[] triangles = new float[faces.getNumFaces() * 9];
        int[] triangle = new int[3];
        Vec3 corner = new Vec3();
        for (int i = 0; i < faces.getNumFaces(); ++i) {
            faces.get(i, triangle);
            for (int j = 0; j < 3; ++j) {
                positions.get(triangle[j], corner);
                triangles[i * 9 + j * 3] = corner.x;
                triangles[i * 9 + j * 3 + 1] = corner.y;
                triangles[i * 9 + j * 3 + 2] = corner.z;
            }
        }
        return new CollisionShape(CollisionShape.Type.bvhTriangles, nCreateBvhShape(triangles));
    }

    public final CollisionShape createConvexHullCollisionShape(Vec3Array points) {
        return new CollisionShape(CollisionShape.Type.convexHull, nCreateConvexHullShape(points.raw().clone()));
    }

    /**
     * A compound of one convex hull per part of the decomposition, or an empty compound when it
     * is null.
     */
    public final CollisionShape createCompoundCollisionShape(ConvexDecomposition decomposition) {
        CollisionShape shape = new CollisionShape(CollisionShape.Type.compound, nCreateShape(CollisionShape.Type.compound.ordinal()));
        shape.setCompoundShapeChilds(this, decomposition);
        return shape;
    }

    /**
     * Creates a rigid body in this world. A zero mass gives a static body.
     *
     * @param transform transform of the body's center, before the shape's local transform
     */
    public final RigidBody createRigidBody(CollisionShape shape, float mass, Transform transform) {
        assertNotNull(worldId);
        assertNotNull(transform);

        RigidBody body = new RigidBody(this, shape, mass, transform, true);
        nAddRigidBody(worldId, body.getCollisionObjectId());
        return body;
    }

    /**
     * Frees the native world. Bodies and shapes stay until their own destroy; constraints and
     * actions stop acting.
     */
    public final void destroy() {
        if (worldId != 0) {
            for (ActionInterface action : actions)
                action.destroy();
            actions.clear();
            constraints.clear();

            nDelete(worldId);
            worldId = 0;
        }
    }

    /**
     * The constraints added to this world that act on the body.
     */
    public final Constraint[] getConstraints(RigidBody body) {
        Array<Constraint> result = new Array<Constraint>();
        for (Constraint constraint : constraints) {
            if (constraint.rigidBodyA == body || constraint.rigidBodyB == body)
                result.add(constraint);
        }
        return result.toArray(new Constraint[result.size()]);
    }

    /**
     * Hands the contacts of the last step to the callback.
     */
    public final void getContactPoints(IContactPointCallback callback) {
        assertNotNull(worldId);

        callback.contact(new ContactPoints(nGetContacts(worldId)));
    }

    public final long getDynamicsWorldId() {
        return worldId;
    }

    /**
     * The first collision object on the segment between two points.
     *
     * @return the hit, or null when the segment hits nothing
     */
    public final TestResult rayTest(Vec3 from, Vec3 to) {
        assertNotNull(worldId);
        assertNotNull(from);
        assertNotNull(to);

        // Fraction along the segment, then point and normal.
        float[] hit = new float[7];
        CollisionObject object = CollisionObject.getCollisionObject(nRayTest(worldId, from, to, hit));
        if (object == null)
            return null;

        TestResult result = new TestResult();
        result.set(object, hit[0]);
        result.getHitPoint().set(hit[1], hit[2], hit[3]);
        result.getHitNormal().set(hit[4], hit[5], hit[6]);
        return result;
    }

    public final void setStepListener(IStepListener stepListener) {
        this.stepListener = stepListener;
    }

    /**
     * Advances the simulation by the elapsed time, in as many fixed steps as it holds.
     *
     * @param deltaMs elapsed time in milliseconds
     */
    public final void update(long deltaMs) {
        assertNotNull(worldId);

        pendingMs += deltaMs;
        for (int steps = 0; pendingMs >= STEP_MS; steps++) {
            if (steps == MAX_STEPS) {
                pendingMs %= STEP_MS;
                break;
            }
            pendingMs -= STEP_MS;

            if (stepListener != null)
                stepListener.onPreStep(STEP_MS);
            nStep(worldId, STEP_MS / 1000f);
            if (stepListener != null)
                stepListener.onPostStep();
        }
    }
}

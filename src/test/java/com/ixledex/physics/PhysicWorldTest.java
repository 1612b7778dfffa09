/*
 * Each test runs on a fresh PhysicWorld that tearDown destroys afterwards. The helper sphereAt
 * makes a sphere body of radius 0.5 at a given height. The tests cover gravity stepped at a fixed
 * rate, with per-step listener and action counts; a destroyed body that leaves the world and
 * throws on use; a constraint that blocks changing its body's shape; and a compound built from a
 * convex decomposition.
 */
package com.ixledex.physics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.physics.constraints.Point2PointConstraint;

import org.junit.After;
import org.junit.Test;

/**
 * A plain JUnit test, as every test that reaches the native library: a JVM binds it to one class
 * loader only.
 */
public class PhysicWorldTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own world.
     */
    private final PhysicWorld world = new PhysicWorld();

    @After
    public void tearDown() {
        // The world is destroyed after every test, whether it passed or failed.
        world.destroy();
    }

    private RigidBody sphereAt(float mass, float y) {
        Transform transform = new Transform();
        transform.setPosition(new Vec3(0f, y, 0f));
        return world.createRigidBody(world.createSphereCollisionShape(0.5f), mass, transform);
    }

    private static float heightOf(RigidBody body) {
        return body.getTransform(new Transform()).getPosition(new Vec3()).y;
    }

    @Test
    public void bodiesFallUnderGravityInFixedStepsWithActions() {
        RigidBody falling = sphereAt(1f, 10f);
        RigidBody kinematic = sphereAt(1f, 20f);
        kinematic.setKinematic(true);
        // steps[0] counts pre-step calls, steps[1] post-step calls and steps[2] action updates.
        final int[] steps = new int[3];
        world.addAction(new IAction() {
            @Override
            public void updateAction(float deltaTime) {
                // The action gets the step length in seconds, 0.01, which is the same 10 ms step
                // that STEP_MS reports in milliseconds.
                assertEquals(0.01f, deltaTime, 0f);
                steps[2]++;
            }
        });
        world.setStepListener(new IStepListener() {
            @Override
            public void onPreStep(long delta) {
                // Each pre-step gets the fixed step, never the 15 ms frame time.
                assertEquals(PhysicWorld.STEP_MS, delta);
                steps[0]++;
            }

            @Override
            public void onPostStep() {
                steps[1]++;
            }
        });

        // 67 frames of 15 ms: 100 steps, 5 ms left over.
        for (int i = 0; i < 67; i++)
            world.update(15L);

        assertArrayEquals(new int[] { 100, 100, 100 }, steps);
        // After 1 s of free fall, y = 10 - 0.5 * 9.81 * 1 * 1, about 5.095. The tolerance absorbs
        // step integration error.
        assertEquals(10f - 0.5f * 9.81f, heightOf(falling), 0.1f);
        // The velocity after 1 s is -9.81 * 1.
        assertEquals(-9.81f, falling.getLinearVelocity(new Vec3()).y, 0.01f);
        // The kinematic body ignores gravity and stays exactly where it was placed.
        assertEquals(20f, heightOf(kinematic), 0f);

        // The 5 ms left over complete the next step.
        world.update(5L);
        assertEquals(101, steps[0]);
    }

    @Test
    public void aDestroyedBodyLeavesTheWorldAndRefusesUse() {
        RigidBody ball = sphereAt(1f, 0f);
        ball.destroy();

        // The ray from y = 5 to y = -5 passes through where the ball was, and null means nothing
        // was hit.
        assertEquals(null, world.rayTest(new Vec3(0f, 5f, 0f), new Vec3(0f, -5f, 0f)));
        try {
            ball.getMass();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aConstraintHoldsItsBodyAndLocksItsShape() {
        RigidBody bob = sphereAt(1f, 0f);
        // Pins bob to a point at (0, 2, 0) in its own frame, with no second body.
        Point2PointConstraint pin = new Point2PointConstraint(bob, null, new Vec3(0f, 2f, 0f), null);
        world.addConstraint(pin);

        assertArrayEquals(new Constraint[] { pin }, world.getConstraints(bob));
        assertEquals(1, bob.getNumConstraints());
        try {
            // Changing the shape of a constrained body throws.
            bob.setCollisionShape(world.createSphereCollisionShape(1f));
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aCompoundHoldsOneHullPerConvexPart() {
        // The four corners are (1,0,0), (3,0,0), (1,2,0) and (1,0,2).
        Vec3Array tetrahedron = new Vec3Array(new float[] { 1, 0, 0, 3, 0, 0, 1, 2, 0, 1, 0, 2 });
        CollisionShape compound = world.createCompoundCollisionShape(new ConvexDecomposition(new Vec3Array[] { tetrahedron }));

        assertEquals(1, compound.getNumChildShapes());
        Transform child = new Transform();
        compound.getChildTransform(0, child);
        // The child sits at the corners' mean: x = (1+3+1+1)/4 = 1.5, y = 2/4 = 0.5 and z = 2/4 =
        // 0.5.
        assertEquals(new Vec3(1.5f, 0.5f, 0.5f), child.getPosition(new Vec3()));
        CollisionShape hull = compound.getChildShape(0);
        // A tetrahedron's hull keeps all four points and four triangular faces.
        assertEquals(4, hull.getConvexHull().length);
        assertEquals(4, hull.getConvexHullVolume().getFaceData().faces.getNumFaces());
    }
}

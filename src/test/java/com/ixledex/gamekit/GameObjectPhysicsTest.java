/*
 * Builds a `GameScreen` whose load callback creates a sphere rigid body of radius 1 and mass 1 at
 * (2, 10, 0) in the screen's physics world and attaches it to a named object. It then steps the
 * screen and checks that the object's world transform follows the falling body.
 */
package com.ixledex.gamekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.gamekit.component.CollisionComponent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.scene.Scene;

import org.junit.Test;

public class GameObjectPhysicsTest
{
	@Test
	public void aFallingBodyTakesItsObjectDown()
	{
		final GameScreen screen = new GameScreen("physics", s -> {
			final PhysicWorld physic = ((GameScreen) s).getPhysic();
			final Transform start = new Transform();
			start.setPosition(new Vec3(2, 10, 0));
			final GameObject ball = new GameObject();
			ball.setName("ball");
			// The physics world comes from the screen being loaded, so the body is created inside
			// the load callback rather than before `load`.
			ball.addComponent(new CollisionComponent(physic.createRigidBody(physic.createSphereCollisionShape(1), 1, start)));
			((GameScreen) s).add(ball);
		});
		screen.load(new Game(new Scene(), null));
		// Ten updates of 50 give 500 of simulated time.
		for (int i = 0; i < 10; i++)
		{
			screen.update(50, null);
		}
		final Vec3 position = screen.find("ball").getWorldTransform(new Transform()).getPosition(new Vec3());
		// The sphere falls straight down, so x must stay at its start of 2.
		assertEquals(2, position.x, 1e-4f);
		assertTrue(position.y < 9);
	}
}

/*
 * Checks Box against spheres and boxes: a sphere collides only when it reaches the box.
 * intersectTest reports whether the box it is called on lies inside the argument or crosses its
 * faces.
 */
package com.ixledex.visibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Vec3;

import org.junit.Test;

public class BoxTest
	{
	
	@Test
	public void collidesWithTheSpheresReachingIt()
		{
		final Box box = new Box( Vec3.zero, new Vec3( 1, 1, 1 ) );
		// The nearest corner, (1, 1, 1), is about 6.9 from the center, beyond radius 1.
		assertFalse( box.collideWith( new Sphere( new Vec3( 5, 5, 5 ), 1 ) ) );
		// The center is 0.5 past the face at x = 1, and radius 0.6 reaches it.
		assertTrue( box.collideWith( new Sphere( new Vec3( 1.5f, 0.5f, 0.5f ), 0.6f ) ) );
		}
	
	@Test
	public void boxWithinAnotherIsInsideIt()
		{
		final Box box = new Box( Vec3.zero, new Vec3( 4, 4, 4 ) );
		assertEquals( IntersectTest.Inside, new Box( new Vec3( 1, 1, 1 ), new Vec3( 2, 2, 2 ) ).intersectTest( box ) );
		// The 3-to-5 box crosses the other box's faces at 4.
		assertEquals( IntersectTest.Intersect, new Box( new Vec3( 3, 3, 3 ), new Vec3( 5, 5, 5 ) ).intersectTest( box ) );
		}
	
	}

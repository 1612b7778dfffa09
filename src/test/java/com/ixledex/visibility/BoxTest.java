package com.ixledex.visibility;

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
		assertFalse( box.collideWith( new Sphere( new Vec3( 5, 5, 5 ), 1 ) ) );
		assertTrue( box.collideWith( new Sphere( new Vec3( 1.5f, 0.5f, 0.5f ), 0.6f ) ) );
		}
	
	}

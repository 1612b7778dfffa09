package com.ixledex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Line;
import com.ixledex.math.Vec3;

import org.junit.Test;

public class ViewTest
	{
	
	@Test
	public void projectUnprojectAndPickRay()
		{
		final View view = new View();
		view.viewport.set( 0, 0, 800, 600 );
		view.projection.setPerspective( 60, 800f / 600f, 1, 100 );
		view.modelview.getMatrix().lookAt( new Vec3( 0, 0, 5 ), Vec3.zero, Vec3.axisY );
		// the point looked at lands in the middle of the viewport, and back
		final Vec3 window = new Vec3(), world = new Vec3();
		assertTrue( view.project( Vec3.zero, window ) );
		assertEquals( 400, window.x, 1e-3f );
		assertEquals( 300, window.y, 1e-3f );
		assertTrue( view.unProject( window, world ) );
		assertEquals( 0, world.magnitude(), 1e-4f );
		// the ray through a pixel starts at the eye, and its points project onto that pixel
		final Line ray = view.getRayFromMouse( new Line(), 600, 450 );
		assertEquals( 5, ray.getOrigin().z, 1e-4f );
		final Vec3 p = new Vec3().addScale( ray.getOrigin(), ray.getDirection(), 7 );
		view.project( p, window );
		assertEquals( 600, window.x, 1e-2f );
		assertEquals( 450, window.y, 1e-2f );
		// orthographic: the ray runs along the view axis from the pixel's place on the eye's plane
		view.projection.setPerspective( false );
		view.getRayFromMouse( ray, 600, 450 );
		assertEquals( -1, ray.getDirection().z, 1e-5f );
		view.project( p.addScale( ray.getOrigin(), ray.getDirection(), 7 ), window );
		assertEquals( 600, window.x, 1e-2f );
		assertEquals( 450, window.y, 1e-2f );
		}
	
	}

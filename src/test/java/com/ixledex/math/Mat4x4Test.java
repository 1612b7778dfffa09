/*
 * Tests Mat4x4 on four things: inversion, refusal to invert a singular matrix, a look-at view
 * matrix whose camera position and axes are read back directly and through Transform, and the
 * static multiply that treats null as identity. Comparisons use TransformTest's helpers, with a
 * tolerance of 1e-4 per element.
 */
package com.ixledex.math;

import static com.ixledex.math.TransformTest.assertMat;
import static com.ixledex.math.TransformTest.assertVec;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class Mat4x4Test
	{
	
	@Test
	public void inverseTimesMatrixIsIdentity()
		{
		final Mat4x4 m = new Mat4x4( new float[] { 2, 0.5f, 0, 0.1f, 0, 3, 1, 0, 1, 0, 4, 0.2f, 5, -2, 7, 1 } );
		// multiply(a, b) writes the product into its receiver and returns it, and the nested call
		// relies on that.
		assertMat( new Mat4x4(), new Mat4x4().multiply( new Mat4x4().inverse( m ), m ) );
		}
	
	@Test( expected = IllegalArgumentException.class )
	public void singularMatrixIsRefused()
		{
		// A y scale of 0 flattens one dimension, so the matrix has no inverse and inverse must
		// throw IllegalArgumentException.
		new Mat4x4().inverse( new Mat4x4().scale( new Vec3( 1, 0, 1 ) ) );
		}
	
	@Test
	public void lookAtPlacesTheCamera()
		{
		final Mat4x4 view = new Mat4x4().lookAt( new Vec3( 0, 0, 5 ), Vec3.zero, Vec3.axisY );
		// With the camera at z = 5 looking at the origin, the origin lies 5 units ahead, at
		// view-space z = -5.
		assertVec( 0, 0, -5, view.multiply( new Vec3(), Vec3.zero ) );
		assertVec( 0, 0, 5, view.getLookAtPosition( new Vec3() ) );
		assertVec( 0, 0, -1, view.getLookAtForward( new Vec3() ) );
		assertVec( -1, 0, 0, view.getLookAtLeft( new Vec3() ) );
		// a turned camera, through a transform's look-at matrix and its rotation
		final Mat4x4 turned = new Mat4x4().lookAt( new Vec3( 4, 0, 3 ), Vec3.zero, Vec3.axisY );
		final Transform camera = new Transform().setLookAtMatrix( turned );
		assertVec( 4, 0, 3, camera.getPosition( new Vec3() ) );
		// The camera at (4, 0, 3) is 5 units from the origin, so the unit forward vector is (-4,
		// 0, -3) / 5 = (-0.8, 0, -0.6).
		assertVec( -0.8f, 0, -0.6f, camera.getLookAtForward( new Vec3() ) );
		assertMat( turned, camera.getLookAtMatrix( new Mat4x4() ) );
		}
	
		/** Volumes chain matrices of nodes without a transform as null, which stands for identity. */
	@Test
	public void nullMatricesMultiplyAsIdentity()
		{
		final Mat4x4 move = new Mat4x4().setTranslationWorld( new Vec3( 1, 2, 3 ) );
		// Two nulls give null, not an identity matrix. One null gives the values of the other
		// operand.
		assertNull( Mat4x4.multiply( new Mat4x4(), null, null ) );
		assertMat( move, Mat4x4.multiply( new Mat4x4(), null, move ) );
		assertMat( move, Mat4x4.multiply( new Mat4x4(), move, null ) );
		}
	
	}

/*
 * Tests Transform, which keeps position, rotation and an optional scale and converts to and from
 * Mat4x4. Each test checks one operation against matrix arithmetic or a worked value:
 * interpolation, composition and its inverse, rebuilding a Transform from a matrix, rotation about
 * a pivot, and the angle between vectors. assertVec and assertMat are package-visible because the
 * other math tests share them.
 */
package com.ixledex.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import org.junit.Test;

public class TransformTest
	{
	
	/**
	 * Tolerance for every float comparison made through these helpers.
	 */
	private static final float EPS = 1e-4f;
	private static final float HALF_PI = (float) (Math.PI / 2);
	
	static void assertVec( float x, float y, float z, Vec3 v )
		{
		assertEquals( x, v.x, EPS );
		assertEquals( y, v.y, EPS );
		assertEquals( z, v.z, EPS );
		}
	
	static void assertMat( Mat4x4 expected, Mat4x4 actual )
		{
		// Compares all 16 entries of m by index, so the element layout doesn't matter as long as
		// both sides use the same one.
		for ( int i = 0; i < 16; i++ )
			assertEquals( "m[" + i + "]", expected.m[i], actual.m[i], EPS );
		}
	
	/**
	 * A transform moved to (x, y, z) and turned angleZ radians about Z, with no scale set.
	 */
	private static Transform placed( float x, float y, float z, float angleZ )
		{
		final Transform t = new Transform();
		t.setPosition( new Vec3( x, y, z ) );
		t.setRotation( new Quat().setAxisAngle( Vec3.axisZ, angleZ ) );
		return t;
		}
	
	@Test
	public void interpolatesPositionLinearlyAndRotationSpherically()
		{
		// Halfway between the identity and (2, 0, 0) turned a quarter about Z: the position is 1
		// along x and the rotation is an eighth of a turn.
		final Transform t = new Transform().interpolate( new Transform(), placed( 2, 0, 0, HALF_PI ), 0.5f );
		assertVec( 1, 0, 0, t.getPosition( new Vec3() ) );
		// half of a quarter turn about Z takes X to (cos 45, sin 45, 0)
		final float c = (float) Math.sqrt( 0.5 );
		assertVec( c, c, 0, t.getRotation( new Quat() ).rotate( new Vec3(), Vec3.axisX ) );
		}
	
	@Test
	public void multiplyMatchesMatrixProduct()
		{
		final Transform a = placed( 1, 0, 0, HALF_PI ), b = placed( 1, 0, 0, 0 );
		b.setRotation( new Quat().setAxisAngle( Vec3.axisX, 0.3f ) );
		// a turns b's offset (1, 0, 0) a quarter about Z to (0, 1, 0) and adds its own (1, 0, 0),
		// giving (1, 1, 0).
		assertVec( 1, 1, 0, new Transform().multiply( a, b ).getPosition( new Vec3() ) );
		// the component path above, and the matrix path that a scale on a takes
		for ( int pass = 0; pass < 2; pass++, a.setScale( new Vec3( 2, 2, 2 ) ) )
			{
			final Transform ab = new Transform().multiply( a, b );
			final Mat4x4 product = new Mat4x4().multiply( a.getMatrix( new Mat4x4() ), b.getMatrix( new Mat4x4() ) );
			assertMat( product, ab.getMatrix( new Mat4x4() ) );
			// and a^-1 * (a * b) gives b back
			assertMat( b.getMatrix( new Mat4x4() ), new Transform().inverseMultiply( a, ab ).getMatrix( new Mat4x4() ) );
			}
		}
	
	@Test
	public void matrixDecompositionRoundTrip()
		{
		final Transform t = placed( 1, 2, 3, 0.7f );
		t.setScale( new Vec3( 2, 3, 0.5f ) );
		// The scale along rotated axes and the inverted axis must both come back out of setMatrix.
		t.setScaleRotate( new Quat().setAxisAngle( new Vec3( 1, 1, 0 ), 0.4f ) );
		t.setInverseAxis( true );
		final Mat4x4 m = t.getMatrix( new Mat4x4() );
		final Transform back = new Transform().setMatrix( m );
		assertTrue( back.isInverseAxis() );
		assertTrue( back.hasScale() );
		assertMat( m, back.getMatrix( new Mat4x4() ) );
		// Transforming a point directly must give the same result as transforming it by the
		// matrix.
		final Vec3 p = new Vec3( 0.5f, -1, 2 ), expected = m.multiply( new Vec3(), p );
		assertVec( expected.x, expected.y, expected.z, t.multiply( new Vec3(), p ) );
		// a pure rotation comes back without scale
		assertFalse( new Transform().setMatrix( placed( 0, 0, 0, 1f ).getMatrix( new Mat4x4() ) ).hasScale() );
		}
	
	@Test
	public void rotationAroundPivotKeepsThePivot()
		{
		// A half turn about Z around (1, 0, 0). The pivot stays put, and (2, 0, 0), one unit past
		// the pivot, lands one unit before it, at the origin.
		final Transform t = new Transform().setRotationAroundPivot( new Vec3( 1, 0, 0 ), Vec3.axisZ, (float) Math.PI );
		assertVec( 1, 0, 0, t.multiply( new Vec3(), new Vec3( 1, 0, 0 ) ) );
		assertVec( 0, 0, 0, t.multiply( new Vec3(), new Vec3( 2, 0, 0 ) ) );
		}
	
	@Test
	public void angleBetweenOppositeVectorsIsPi()
		{
		// (1, 1, 0) and its negation point opposite ways, so the angle is pi.
		assertEquals( (float) Math.PI, new Vec3( 1, 1, 0 ).angle( new Vec3( -1, -1, 0 ) ), EPS );
		}
	
	}

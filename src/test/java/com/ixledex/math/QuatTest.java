package com.ixledex.math;

import static com.ixledex.math.TransformTest.assertVec;

import org.junit.Test;

public class QuatTest
	{
	
	@Test
	public void slerpEndsAreTheInputs()
		{
		final Quat a = new Quat().setAxisAngle( Vec3.axisZ, 0.2f );
		// the long way round: b's dot with a is negative, slerp takes -b, the same rotation
		final Quat b = new Quat().setAxisAngle( Vec3.axisZ, 0.2f + (float) Math.PI * 1.5f );
		final Vec3 x = Vec3.axisX;
		assertVec( a.rotate( new Vec3(), x ).x, a.rotate( new Vec3(), x ).y, 0, new Quat().slerp( a, b, 0 ).rotate( new Vec3(), x ) );
		final Vec3 end = b.rotate( new Vec3(), x );
		assertVec( end.x, end.y, 0, new Quat().slerp( a, b, 1 ).rotate( new Vec3(), x ) );
		// half way along the short arc of a quarter turn
		final Vec3 mid = new Quat().setAxisAngle( Vec3.axisZ, 0.2f - (float) Math.PI / 4 ).rotate( new Vec3(), x );
		assertVec( mid.x, mid.y, 0, new Quat().slerp( a, b, 0.5f ).rotate( new Vec3(), x ) );
		}
	
	@Test
	public void vectorRotationTakesFromOntoTo()
		{
		final Vec3 from = new Vec3( 1, 2, 3 ), to = new Vec3( -2, 0, 1 );
		final Vec3 r = new Quat().setVectorRotation( from, to ).rotate( new Vec3(), from );
		final float s = from.magnitude() / to.magnitude();
		assertVec( to.x * s, to.y * s, to.z * s, r );
		assertVec( -1, -2, -3, new Quat().setVectorRotation( from, new Vec3( -1, -2, -3 ) ).rotate( new Vec3(), from ) );
		}
	
	}

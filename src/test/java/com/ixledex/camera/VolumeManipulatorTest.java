package com.ixledex.camera;

import static org.junit.Assert.assertEquals;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;

import org.junit.Test;

public class VolumeManipulatorTest
	{
	
	@Test
	public void fitsVolumeInFrontOfTheEyeAndClipPlanesAroundIt()
		{
		final View view = new View();
		view.viewport.set( 0, 0, 100, 100 );
		view.projection.setPerspective( 90, 1, 1, 100 );
		final VolumeManipulator manipulator = new VolumeManipulator( view );
		final Box box = new Box( new Vec3( 1, 1.5f, 2 ), new Vec3( 3, 2.5f, 4 ) );
		// sizes 2, 1, 2 with 90 degree fields of view: back off max(1, 0.5), plus half the depth
		manipulator.setVolume( options -> box );
		manipulator.fitToFrustum();
		final Vec3 center = manipulator.getLookAt( new Mat4x4() ).multiply( new Vec3(), new Vec3( 2, 2, 3 ) );
		assertEquals( 0, center.x, 1e-5f );
		assertEquals( 0, center.y, 1e-5f );
		assertEquals( -2, center.z, 1e-5f );
		// the near plane touches the box's front face
		manipulator.adjustProjection();
		assertEquals( 1, view.projection.getPerspective().getZNear(), 1e-5f );
		}
	
	}

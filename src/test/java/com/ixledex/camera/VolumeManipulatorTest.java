package com.ixledex.camera;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Point;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;

import org.junit.Test;

import java.lang.reflect.Proxy;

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
		// left and right held, the pointer moves 64 of the 100 px: the box, whose plane is 4 wide, follows it
		manipulator.processInput( null, input( 64 ) );
		manipulator.getLookAt( new Mat4x4() ).multiply( center, new Vec3( 2, 2, 3 ) );
		assertEquals( 64, center.x / 4 * 100, 1e-3f );
		}
	
	private static IInput input( final int dragX )
		{
		return (IInput) Proxy.newProxyInstance( IInput.class.getClassLoader(), new Class[] { IInput.class }, ( proxy, method, args ) -> {
			switch( method.getName() )
				{
				case "isButtonPressed": return (Integer) args[0] == 1 ? 0f : 1f;
				case "isKeyPressed": return 0f;
				case "getPointerDrag": return new Point( dragX, 0 );
				default: return null;
				}
			} );
		}
	
	}

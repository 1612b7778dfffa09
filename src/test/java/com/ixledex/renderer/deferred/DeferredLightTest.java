/*
 * Checks how a DeferredLight is placed for a camera at 0,0,5 looking at the origin, with a square
 * 90-degree perspective and near plane 1. updateToView must run first, because it sets
 * isLightActive and the values that getProperty later passes to the receiver. The receiver copies
 * the four components into received.
 */
package com.ixledex.renderer.deferred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.View;
import com.ixledex.light.ILightPropertyReceiver;
import com.ixledex.light.LightProperty;
import com.ixledex.math.Vec3;

import org.junit.Test;

public class DeferredLightTest
{
	private final float[] received = new float[4];
	private final ILightPropertyReceiver receiver = (property, x, y, z, w) ->
	{
		received[0] = x;
		received[1] = y;
		received[2] = z;
		received[3] = w;
		return true;
	};
	
	private static View view()
	{
		final View view = new View();
		view.projection.setPerspective(90, 1, 1, 100);
		view.modelview.getMatrix().lookAt(new Vec3(0, 0, 5), Vec3.zero, Vec3.axisY);
		return view;
	}
	
	@Test
	public void aLightInFrontIsProjectedOntoTheScreen()
	{
		final DeferredLight light = new DeferredLight() {};
		light.radius = 1f;
		light.updateToView(view());
		assertTrue(light.isLightActive());
		light.getProperty(receiver, LightProperty.positionOrDirectionMv);
		// The light sits five units in front of the eye, so its view-space z is -5.
		assertEquals(-5f, received[2], 1e-5f);
		// at its nearest depth, 4, the sphere spans a quarter of the half screen on each side
		light.getProperty(receiver, LightProperty.screenProj);
		assertEquals(-0.25f, received[0], 1e-5f);
		assertEquals(0.5f, received[2], 1e-5f);
	}
	
	@Test
	public void lightsBehindOrAroundTheEye()
	{
		final DeferredLight behind = new DeferredLight() {};
		behind.position.set(0f, 0f, 10f);
		behind.radius = 1f;
		behind.updateToView(view());
		// At z 10 the light is 5 units behind the eye, well past its radius 1, so it is not
		// active.
		assertFalse(behind.isLightActive());
		// a light whose sphere holds the eye lights the whole screen
		final DeferredLight around = new DeferredLight() {};
		around.position.set(0f, 0f, 4f);
		// The eye, at distance 1 from this light, lies inside its radius 3.
		around.radius = 3f;
		around.updateToView(view());
		assertTrue(around.isLightActive());
		around.getProperty(receiver, LightProperty.screenProj);
		// The whole-screen rectangle starts at -1 and spans 2.
		assertEquals(-1f, received[0], 0f);
		assertEquals(2f, received[3], 0f);
	}
}

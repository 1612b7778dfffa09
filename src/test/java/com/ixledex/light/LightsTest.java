/*
 * Tests Lights in two ways. The first writes the lights to little-endian bytes and reads them
 * back, after which a LightModel must still find the spot light's type, color and direction and
 * the default attenuation. The second gathers the lights whose volume reaches a box, orders them
 * by their intensity at the box and keeps the strongest. A Light set by position or direction and
 * a DeferredLight set by position and radius sit in the same Lights and are compared as ILight.
 */
package com.ixledex.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Color3;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.LightModel;
import com.ixledex.renderer.deferred.DeferredLight;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Sphere;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import org.junit.Test;

public class LightsTest
{
	@Test
	public void lightsComeBackFromTheirBytes() throws IOException
	{
		final Light spot = new Light();
		// w = 1 gives a position rather than a direction; the sun below uses w = 0.
		spot.setPositionOrDirection(new Vec4(1f, 2f, 3f, 1f));
		spot.setDiffuse(new Color3(0.5f, 0.25f, 1f));
		spot.setSpotDirection(new Vec3(0f, -1f, 0f));
		spot.setSpotCutoff(30f);
		final Lights lights = new Lights();
		lights.getAmbientGlobal()[0] = 0.7f;
		lights.addLight(spot);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		lights.write(new ByteOutputStream(bytes, ByteOrder.LITTLE_ENDIAN));
		// The reader uses the same byte order as the writer, and open() is called on it before
		// Lights.read.
		final ByteInputStream in = new ByteInputStream(new ByteArrayInputStream(bytes.toByteArray()), ByteOrder.LITTLE_ENDIAN, false);
		in.open();
		final Lights read = Lights.read(in);
		assertEquals(0.7f, read.getAmbientGlobal()[0], 0f);
		assertEquals(1, read.getNumLights());
		final LightModel model = new LightModel();
		// setLightProperties returns true for the light that was read back, and the model then
		// exposes the light's values as arrays.
		assertTrue(model.setLightProperties(read.getLight(0), false));
		assertSame(LightType.Spot, model.getLightType());
		assertEquals(0.25f, model.diffuse[1], 0f);
		assertEquals(-1f, model.spotDirection[1], 0f);
		// No attenuation was set on the light, so the constant term comes back as 1.
		assertEquals(1f, model.attenuation[0], 0f);
	}
	
	@Test
	public void anObjectGetsTheLightsThatReachItStrongestFirst()
	{
		final Light sun = new Light();
		sun.setPositionOrDirection(new Vec4(0f, 1f, 0f, 0f));
		sun.setDiffuse(new Color3(0.2f, 0.2f, 0.2f));
		// These anonymous subclasses have no body, so each is a plain deferred light set only by
		// its position, radius and color.
		final DeferredLight near = new DeferredLight() {};
		near.position.set(2f, 0f, 0f);
		near.radius = 3f;
		near.color.set(1f, 1f, 1f);
		final DeferredLight far = new DeferredLight() {};
		far.position.set(50f, 0f, 0f);
		far.radius = 3f;
		final Lights scene = new Lights();
		scene.addLight(far);
		scene.addLight(sun);
		scene.addLight(near);
		// The box spans -1 to 1 on each axis. The near sphere, centred at x = 2 with radius 3,
		// overlaps it. The far sphere, centred at x = 50, does not.
		final Box object = new Box(new Vec3(-1f, -1f, -1f), new Vec3(1f, 1f, 1f));
		final Lights reaching = new Lights();
		scene.getLightsInVolume(reaching, object);
		// the far light's sphere misses the box; the sun has no volume and reaches everything
		assertEquals(2, reaching.getNumLights());
		final LightModel model = new LightModel();
		// A linear attenuation of 1 makes the point light's intensity depend on distance. The
		// directional sun stays at its diffuse 0.2, as the next assertion checks.
		model.attenuation[1] = 1f;
		final float nearIntensity = model.getLightIntensityAt(near, new Sphere(Vec3.zero, 1f));
		final float sunIntensity = model.getLightIntensityAt(sun, object);
		assertEquals(0.2f, sunIntensity, 1e-6f);
		assertTrue(nearIntensity > sunIntensity);
		// Comparing b before a sorts by falling intensity, so limitTo(1) keeps the strongest
		// light.
		reaching.sort((a, b) -> Float.compare(model.getLightIntensityAt((ILight)b, object), model.getLightIntensityAt((ILight)a, object)));
		reaching.limitTo(1);
		assertSame(near, reaching.getLight(0));
	}
}

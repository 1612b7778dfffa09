/*
 * Reports an OpenGL ES 2.0 device to Robolectric, brings up an Android scene target and its
 * surface, and starts the engine renderer on the target's GL API. It then draws the debug shapes
 * of two rigid bodies, one with a box shape and one with a sphere shape. The test counts the
 * batches the renderer adds between `start` and `end`.
 */
package com.ixledex.gamekit.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.ixledex.IxleDex;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.Scene;
import com.ixledex.scene.target.android.SceneTarget_android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhysicRendererTest
{
	@Test
	public void eachBoxAndSphereShapeIsOneBatch()
	{
		final ConfigurationInfo info = new ConfigurationInfo();
		// `reqGlEsVersion` keeps the major version in the upper 16 bits, so 0x20000 stands for ES
		// 2.0.
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
			.setDeviceConfigurationInfo(info);
		final SceneTarget_android target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		// The test calls `init` and then `onSurfaceCreated` before it asks the target for its GL
		// API.
		target.init(new Scene(target), null, null);
		target.onSurfaceCreated(null, null);
		final PhysicWorld world = new PhysicWorld();
		final CollisionShape box = world.createBoxCollisionShape(new Vec3(1, 1, 1));
		final CollisionShape sphere = world.createSphereCollisionShape(1);
		final Renderer renderer = IxleDex.get().getRenderer();
		renderer.start(target.getGLApi());
		// The stats may already hold batches, so the test compares the count after drawing with
		// this baseline.
		final int before = renderer.stats.getNumBatches();
		new PhysicRenderer(false, null).drawCollisionObjectDebug(renderer, world.createRigidBody(box, 1, new Transform()),
			new RenderState(), true, 1f, null, true);
		new PhysicRenderer(false, null).drawCollisionObjectDebug(renderer, world.createRigidBody(sphere, 1, new Transform()),
			new RenderState(), true, 1f, null, true);
		renderer.end();
		// Each of the two debug draws adds exactly one batch.
		assertEquals(2, renderer.stats.getNumBatches() - before);
	}
}

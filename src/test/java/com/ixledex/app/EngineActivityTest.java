/*
 * Runs the engine through EngineRun.start, which reports ES 3.0 and drives the renderer by hand,
 * and checks the renderer's statistics. Also checks that EngineActivity's GLSurfaceView asks for a
 * context of the ES major version the device reports.
 */
package com.ixledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.ixledex.renderer.BatchProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineActivityTest
{
	@Test
	public void framesDrawTheModelAsset() throws Exception
	{
		final BatchProfile stats = EngineRun.start();
		assertTrue(stats.getNumBatches() > 0);
		// lit by the file's smoothing groups: each of the cube's six faces gets its own four vertices
		assertEquals(24, stats.getNumVertices());
	}
	
	@Test
	public void surfaceAsksForAContextOfTheReportedEsVersion()
	{
		final ConfigurationInfo info = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits and the minor in the lower,
		// so 0x30001 is 3.1 and the expected client version is 3.
		info.reqGlEsVersion = 0x30001;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
			.setDeviceConfigurationInfo(info);
		final EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
		// GLSurfaceView has no getter for the requested version, so the field is read by
		// reflection.
		assertEquals(3, (int) ReflectionHelpers.getField(EngineRun.surfaceOf(activity), "mEGLContextClientVersion"));
	}
}

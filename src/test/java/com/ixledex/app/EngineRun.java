package com.ixledex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.ixledex.IxleDex;
import com.ixledex.renderer.BatchProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine's start (not a test): `mvn -B -q test -Dtest=EngineRun`. Starts EngineActivity on a
 * device that reports OpenGL ES 3.0, does the GL thread's part (surface created, 640x480, frames
 * until the model asset is drawn, at most 5 s) and prints the renderer's statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRun
{
	/**
	 * Starts the activity and draws frames until the renderer has drawn vertices or 5 s have
	 * passed; returns the renderer's statistics.
	 */
	static BatchProfile start() throws InterruptedException
	{
		final ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x30000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
			.setDeviceConfigurationInfo(info);
		final EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
		// the GL thread's part: the surface's renderer, the activity's scene target
		final GLSurfaceView.Renderer target = ReflectionHelpers.getField(surfaceOf(activity), "mRenderer");
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 640, 480);
		final BatchProfile stats = IxleDex.get().getRenderer().stats;
		// the engine's renderer outlives one start within a test run, and its statistics add up
		stats.reset();
		final long end = System.currentTimeMillis() + 5000;
		int frames = 0;
		do
		{
			Thread.sleep(10);
			target.onDrawFrame(null);
			frames++;
		}
		while (stats.getNumVertices() == 0 && System.currentTimeMillis() < end);
		System.out.println("== frames " + frames);
		return stats;
	}
	
	/** The GL surface the activity shows as its content. */
	static GLSurfaceView surfaceOf(Activity activity)
	{
		return (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
	
	@Test
	public void run() throws Exception
	{
		final BatchProfile stats = start();
		System.out.println("== renderer: " + stats.getNumBatches() + " batches (" + stats.getNumBatchesTransparent()
			+ " transparent), " + stats.getNumVertices() + " vertices, " + stats.getNumIndices() + " indices");
	}
}

package com.ixledex.opengl.android;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.target.android.SceneTarget_android;

/**
 * The GL api of an Android scene target: it hands out the {@link AndroidGL} of the surface's
 * context, made for the OpenGL ES version that the device reports.
 */
public final class AndroidApi implements IGLApi
{
	/**
	 * The api whose context this one shares, or null when the context is its own (then a new
	 * surface starts from a fresh GL state).
	 */
	public IGLApi sharedContext;
	
	private final SceneTarget_android target;
	private final GLSurfaceView surface;
	private AndroidGL gl;
	
	public AndroidApi(final SceneTarget_android target, final GLSurfaceView surface)
	{
		this.target = target;
		this.surface = surface;
	}
	
	/**
	 * Returns the device's OpenGL ES version times ten (20 for ES 2.0, 31 for ES 3.1), or 0 when
	 * the device reports none.
	 */
	public int getGLEsVersion()
	{
		final ActivityManager am = (ActivityManager) surface.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		final int version = am.getDeviceConfigurationInfo().reqGlEsVersion;
		return (version >> 16) * 10 + (version & 0xffff);
	}
	
	/**
	 * Null until the first {@link #update()} on the GL thread.
	 */
	@Override
	public IGL getGL()
	{
		return gl;
	}
	
	@Override
	public ISceneTarget getSceneTarget()
	{
		return target;
	}
	
	/**
	 * Called on the GL thread at each surface creation and frame; the first call makes the GL
	 * context's IGL.
	 */
	public void update()
	{
		if ( gl == null )
		{
			gl = new AndroidGL(getGLEsVersion());
		}
	}
}

package com.ixledex.opengl;

import com.ixledex.util.TimerSystem;

/**
 * The frame loop of a scene target: frames are drawn once it is started and while it is not
 * paused. Its timer measures the frames; the scene updates it once per frame.
 */
public final class RenderLoop
{
	private final TimerSystem timer = new TimerSystem();
	private boolean started;
	private boolean paused;
	
	/**
	 * Starts (or restarts, after the surface was created again) the loop and its timer.
	 */
	public final void start()
	{
		this.timer.reset();
		this.started = true;
		this.paused = false;
	}
	
	public final boolean isStarted()
	{
		return this.started;
	}
	
	public final boolean isPaused()
	{
		return this.paused;
	}
	
	public final TimerSystem getTimer()
	{
		return this.timer;
	}
}

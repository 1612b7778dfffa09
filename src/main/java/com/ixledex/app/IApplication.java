/*
 * Declares what an application window offers: destroying or exiting it, moving and sizing it,
 * setting its title and display mode, and reaching its scene target.
 */
package com.ixledex.app;

import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.scene.DisplayMode;
import com.ixledex.scene.ISceneTarget;

/**
 * The application window that holds a scene target.
 */
public interface IApplication
{
	void destroy();
	
	void exit();
	
	Point getAppLocation();
	
	Size getAppSize();
	
	ISceneTarget getSceneTarget();
	
	void setAppLocation(Point location);
	
	void setAppSize(Size size);
	
	void setDisplayMode(DisplayMode displayMode);
	
	void setTitle(String title);
}

package com.ixledex.scene;

import com.ixledex.camera.Viewport;
import com.ixledex.opengl.IGLApi;

/**
 * What a scene target drives from its GL thread: set-up on each new context, the frames and the
 * size changes.
 */
public interface IScene
{
	void init(IGLApi api);
	
	void onContextLost(IGLApi api);
	
	void render(IGLApi api);
	
	void reshape(IGLApi api, Viewport viewport);
}

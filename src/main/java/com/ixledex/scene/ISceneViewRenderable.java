package com.ixledex.scene;

import com.ixledex.opengl.IGLApi;

/**
 * Draws a scene view; a SceneView renders its renderable once per frame.
 */
public interface ISceneViewRenderable
{
	void render(IGLApi api, SceneView sceneView);
}

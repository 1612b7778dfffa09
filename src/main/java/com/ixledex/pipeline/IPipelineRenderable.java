package com.ixledex.pipeline;

import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

/**
 * What a {@link Pipeline} draws: its commands ask it, by id, to set up a view and to draw a
 * geometry, through the renderer or straight on the GL api.
 */
public interface IPipelineRenderable extends IDestroyable
{
	/**
	 * Loads the projection and modelview of the view with this id into the context's matrices.
	 */
	void getView(GLc glc, SceneView scene, String id);
	
	void renderGeometry(Renderer renderer, SceneView scene, String id);
	
	void renderGeometryExt(IGLApi api, SceneView scene, String id);
}

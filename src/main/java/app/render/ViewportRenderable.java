/*
 * Applies the scene view's viewport to the GL context and draws nothing, so later pipeline stages
 * render into that viewport.
 */
package app.render;

import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.scene.SceneView;

public final class ViewportRenderable implements DelegatePipelineRenderable.GeometryExtRenderable {
    @Override
    public final void render(IGLApi renderContext, SceneView sceneView) {
        final IGL gl = renderContext.getGL();

        sceneView.getView().setViewport(gl);
    }
}

/*
 * Renders a pipeline component's geometry by passing the renderer and the component's surface id
 * to the component's pipeline delegate; the scene view is not passed on.
 */
package app.render;

import com.ixledex.gamekit.component.PipelineComponent;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

public final class PipelineGeometryRenderable implements DelegatePipelineRenderable.GeometryRenderable {
    private PipelineComponent component;

    public PipelineGeometryRenderable(PipelineComponent component) {
        this.component = component;
    }

    @Override
    public final void render(Renderer renderer, SceneView sceneView) {
        component.pipelineDelegate.renderScene(renderer, PipelineComponent.surfaceOf(component));
    }
}

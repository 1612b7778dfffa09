/*
 * Renders a shadow pipeline component's scene through its pipeline delegate using the fixed
 * surface id "noMaterial". ScenePipelineDelegate places that id on the render options' surface
 * when it is not picking.
 */
package app.render;

import com.ixledex.gamekit.component.ShadowPipelineComponent;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;

public final class ShadowGeometryRenderable implements DelegatePipelineRenderable.GeometryRenderable {
    private ShadowPipelineComponent component;

    public ShadowGeometryRenderable(ShadowPipelineComponent component) {
        this.component = component;
    }

    @Override
    public final void render(Renderer renderer, SceneView sceneView) {
        component.pipelineDelegate.renderScene(renderer, "noMaterial");
    }
}

/*
 * Draws the game screen's UI component, if it has one, into the given GL context with the scene
 * view. A screen without a UI component renders nothing here.
 */
package app.render;

import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.scene.SceneView;

public final class UiRenderable implements DelegatePipelineRenderable.GeometryExtRenderable {
    private final GameScreen gameScreen;

    public UiRenderable(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
    }

    @Override
    public final void render(IGLApi renderContext, SceneView sceneView) {
        // The UI component is looked up on every call, so one set or removed later is picked up on
        // the next render.
        final UiComponent uiComponent = gameScreen.getUiComponent();
        if (uiComponent != null) {
            uiComponent.render(renderContext, sceneView);
        }
    }
}

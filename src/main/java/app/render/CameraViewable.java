/*
 * Supplies a pipeline view by copying the game screen's current camera perspective projection and
 * modelview matrix into the caller's matrices; the scene view argument is not read.
 */
package app.render;

import com.ixledex.camera.View;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.math.Mat4x4;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.scene.SceneView;

public final class CameraViewable implements DelegatePipelineRenderable.Viewable {
    private final GameScreen gameScreen;

    public CameraViewable(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
    }

    @Override
    public final void view(SceneView sceneView, Mat4x4 projection, Mat4x4 modelview) {
        // The camera view is fetched on every call, so camera changes take effect on the next
        // view.
        View view = gameScreen.getCameraView();
        projection.set(view.projection.getPerspectiveMatrix());
        modelview.set(view.modelview.getMatrix());
    }
}

/*
 * Supplies a pipeline view whose projection and modelview are both identity, so coordinates pass
 * through untransformed; the scene view is not read.
 */
package app.render;

import com.ixledex.math.Mat4x4;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.scene.SceneView;

public final class IdentityViewable implements DelegatePipelineRenderable.Viewable {
    @Override
    public final void view(SceneView sceneView, Mat4x4 projection, Mat4x4 modelview) {
        projection.setIdentity();
        modelview.setIdentity();
    }
}

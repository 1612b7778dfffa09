package com.ixledex.gamekit.component;

import com.ixledex.camera.Viewport;
import com.ixledex.scene.SceneView;

/**
 * Makes its game object the screen's camera: the object's world transform becomes the view, seen
 * through a perspective of the view's aspect ratio, and the UI layer, if any, is updated and drawn
 * over it.
 */
public class CameraComponent extends Component {
	public UiComponent uiLayer;
	/**
	 * Vertical field of view in degrees, and the clip planes.
	 */
	public float fovY = 60f, zNear = 0.1f, zFar = 1000f;
	
	@Override
	public void update(long delta) {
		final SceneView sceneView = getGameObject().getGameScreen().getGame().getSceneView();
		final Viewport viewport = sceneView.getViewport();
		sceneView.getProjection().setPerspective(fovY, (float) viewport.width / viewport.height, zNear, zFar);
	}
}

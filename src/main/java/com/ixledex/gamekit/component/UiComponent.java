package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameScreen;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

/**
 * A UI layer over the camera's view: a widget tree laid out in the scene view's viewport, updated
 * each frame and drawn over the scene. From its init on, the UI takes the input of the game's
 * window.
 */
public class UiComponent extends Component {
	private final UI ui;
	private final Widget root;
	
	public UiComponent(UI ui, Widget root) {
		this.ui = ui;
		this.root = root;
	}
	
	@Override
	public void init(GameScreen screen) {
		screen.registerUi(ui);
	}
	
	public void render(IGLApi api, SceneView sceneView) {
		ui.render(api, root, sceneView.getViewport());
	}
	
	public void update(ISceneTarget target, SceneView sceneView, long delta) {
		ui.update(root, sceneView.getViewport(), delta);
	}
}

package com.ixledex.gamekit.component;

import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

/**
 * A UI layer over the camera's view: a widget tree that fills the scene view, updated each frame
 * and drawn with the UI's sprite renderer.
 */
public class UiComponent extends Component {
	private final UI ui;
	private final Widget root;
	
	public UiComponent(UI ui, Widget root) {
		this.ui = ui;
		this.root = root;
	}
	
	public void render(IGLApi api, SceneView sceneView) {
		final SpriteRenderer renderer = ui.getSpriteRenderer();
		renderer.start(api, sceneView.getViewport());
		root.render(ui);
		renderer.end();
	}
	
	public void update(ISceneTarget target, SceneView sceneView, long delta) {
		root.setSize(sceneView.getViewport().width, sceneView.getViewport().height);
		root.update(ui, delta);
	}
}

package com.ixledex.gamekit;

import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.Scene;
import com.ixledex.scene.SceneView;

/**
 * Runs the current {@link GameScreen} as the renderable of a scene's view: it loads a screen when it
 * becomes current, then each frame updates it with the time passed and the scene's input, and renders it.
 */
public class Game implements ISceneViewRenderable {
	private final Scene scene;
	private final IGameSandbox sandbox;
	private GameScreen screen;
	private GameScreen nextScreen;
	
	/**
	 * @param scene the scene whose view shows the game.
	 * @param sandbox the host that takes the game's exceptions, or null to log them.
	 */
	public Game(Scene scene, IGameSandbox sandbox) {
		this.scene = scene;
		this.sandbox = sandbox;
		scene.getSceneView().setRenderable(this);
	}
	
	public final IGameSandbox getSandbox() {
		return sandbox;
	}
	
	public final ISceneTarget getSceneTarget() {
		return scene.getSceneTarget();
	}
	
	public final SceneView getSceneView() {
		return scene.getSceneView();
	}
	
	/**
	 * Outside a sandbox the game's camera object drives the view.
	 */
	public final boolean isSandboxUseCamera() {
		return sandbox == null;
	}
	
	/**
	 * The screen is switched on the GL thread at the next frame: the previous one is unloaded and
	 * the new one loaded (after a failed load, {@link GameScreen#reload()} does not retry).
	 */
	public final void setScreen(GameScreen screen) {
		this.nextScreen = screen;
	}
	
	@Override
	public void render(IGLApi api, SceneView sceneView) {
		if(nextScreen != screen) {
			if(screen != null) {
				screen.unload(api.getGL());
			}
			screen = nextScreen;
			if(screen != null) {
				screen.load(this);
			}
		}
		if(screen != null) {
			screen.update(scene.getTimer().getTimePassedMillis(), scene.getInput());
			screen.render(api);
		}
	}
}

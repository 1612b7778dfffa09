package com.ixledex.gamekit.component;

import app.render.AnimationLoadListener;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.asset.OnLoad;

/**
 * Animates the model of its game object's {@link ModelComponent}: once the model has loaded it
 * gets the animation graph, and each motion is loaded and applied to it.
 */
public class AnimationComponent extends Component {
	public AnimGraph animGraph;
	public AsyncMotion[] motions;
	private final OnLoad progressListener;
	
	/**
	 * @param animGraph the graph, or null.
	 * @param motions the motions, or null.
	 * @param progressListener fired with the motions each time one has loaded, or null.
	 */
	public AnimationComponent(AnimGraph animGraph, AsyncMotion[] motions, OnLoad progressListener) {
		this.animGraph = animGraph;
		this.motions = motions;
		this.progressListener = progressListener;
	}
	
	public static OnLoad progressListenerOf(AnimationComponent component) {
		return component.progressListener;
	}
	
	@Override
	public void init(GameScreen screen) {
		final ModelComponent model = (ModelComponent) getGameObject().getComponent(ModelComponent.class);
		model.modelInstance.onLoad(new AnimationLoadListener(this));
	}
}

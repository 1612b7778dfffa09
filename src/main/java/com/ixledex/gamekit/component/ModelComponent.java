package com.ixledex.gamekit.component;

import com.ixledex.model.ModelInstance;
import com.ixledex.visibility.ICullableNode;

/**
 * Draws a model instance at its game object; the object is ready once the model has loaded.
 */
public class ModelComponent extends RenderableComponent {
	public ModelInstance modelInstance;
	
	public ModelComponent(ModelInstance modelInstance) {
		this.modelInstance = modelInstance;
	}
	
	@Override
	public ICullableNode getRenderable() {
		return modelInstance;
	}
	
	@Override
	public boolean isReady() {
		return modelInstance.isLoaded();
	}
	
	/**
	 * Updates the instance: fires its load listeners once loaded and advances its animation.
	 */
	@Override
	public void update(long delta) {
		modelInstance.update(delta);
	}
}

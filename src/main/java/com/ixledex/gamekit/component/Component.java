package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.io.input.IInput;

/**
 * Base of the components: its owner passes on each call that the screen makes on the game object.
 * A game's own behaviour is a subclass that overrides the calls it needs; each does nothing here.
 */
public abstract class Component implements IComponent {
	private GameObject owner;
	
	/**
	 * Called by {@link GameObject#addComponent(Component)}.
	 */
	public static void attach(Component component, GameObject owner) {
		component.owner = owner;
	}
	
	/**
	 * Called when the owner is destroyed.
	 */
	public void destroy() {
	}
	
	@Override
	public final GameObject getGameObject() {
		return owner;
	}
	
	/**
	 * Called once, when the owner is first updated in a loaded screen.
	 */
	public void init(GameScreen screen) {
	}
	
	/**
	 * The owner takes part in the updates and the render queue only while each component is ready.
	 */
	public boolean isReady() {
		return true;
	}
	
	public void processInputs(IInput input) {
	}
	
	/**
	 * Called once, after init.
	 */
	public void start() {
	}
	
	public void update(long delta) {
	}
	
	public void updateEnd(long delta) {
	}
	
	public void updatePhysicSensor() {
	}
	
	public void updateStep(long delta) {
	}
}

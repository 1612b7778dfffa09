package com.ixledex.gamekit;

import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.CollisionComponent;
import com.ixledex.gamekit.component.Component;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.physics.CollisionObject;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;

/**
 * An object of a {@link GameScreen}'s scene graph: a node that carries components. Each call the
 * screen makes on the object goes on to its components, in the order they were added.
 */
public class GameObject extends Node implements ITree {
	/**
	 * The camera, collision and renderable components, set by {@link #addComponent(Component)}.
	 */
	public CameraComponent camera;
	public CollisionComponent collision;
	public RenderableComponent renderable;
	
	private final Array components = new Array();
	private GameScreen gameScreen;
	/**
	 * How many of the components (in order) have had init and start.
	 */
	private int numInitialized;
	private int numStarted;
	
	public GameObject() {
	}
	
	@Override
	public final void addChild(Object child) {
		addChild((Node) child);
	}
	
	/**
	 * A component added after the object was loaded gets init and start on the next update.
	 */
	public final void addComponent(Component component) {
		Component.attach(component, this);
		components.add(component);
		if(component instanceof CameraComponent) {
			camera = (CameraComponent) component;
		}
		if(component instanceof CollisionComponent) {
			collision = (CollisionComponent) component;
		}
		if(component instanceof RenderableComponent) {
			renderable = (RenderableComponent) component;
		}
	}
	
	/**
	 * Components are destroyed, then the children, which the screen destroys before their parent,
	 * are detached.
	 */
	public void destroyNow() {
		for(int i = 0;i < components.size();i++) {
			((Component) components.get(i)).destroy();
		}
		components.clear();
		camera = null;
		collision = null;
		renderable = null;
		numInitialized = 0;
		numStarted = 0;
		removeChilds();
	}
	
	/**
	 * Returns the first component that is an instance of the given class or interface, or null.
	 */
	public final Component getComponent(Class type) {
		for(int i = 0;i < components.size();i++) {
			if(type.isInstance(components.get(i))) {
				return (Component) components.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Adds every component that is an instance of the given class to out.
	 */
	public final void getComponents(Class type, Array out) {
		for(int i = 0;i < components.size();i++) {
			if(type.isInstance(components.get(i))) {
				out.add(components.get(i));
			}
		}
	}
	
	/**
	 * Adds every component that implements the given interface to out.
	 */
	public final void getComponentsFromInterface(Class type, Array out) {
		getComponents(type, out);
	}
	
	/**
	 * The screen this object was loaded into, or null before its first init.
	 */
	public final GameScreen getGameScreen() {
		return gameScreen;
	}
	
	/**
	 * Called by the screen on every loaded update; components added since the last call get their
	 * init.
	 */
	public void init(GameScreen screen) {
		gameScreen = screen;
		while(numInitialized < components.size()) {
			((Component) components.get(numInitialized++)).init(screen);
		}
	}
	
	/**
	 * True once every component has started and reports itself ready.
	 */
	public boolean isReady() {
		if(numStarted < components.size()) {
			return false;
		}
		for(int i = 0;i < components.size();i++) {
			if(!((Component) components.get(i)).isReady()) {
				return false;
			}
		}
		return true;
	}
	
	public final void log(Throwable exception) {
		gameScreen.log(this, exception);
	}
	
	public void processInputs(IInput input) {
		for(int i = 0;i < components.size();i++) {
			((Component) components.get(i)).processInputs(input);
		}
	}
	
	/**
	 * Called after init on every loaded update; each initialized component starts once.
	 */
	public void start() {
		while(numStarted < numInitialized) {
			((Component) components.get(numStarted++)).start();
		}
	}
	
	public void update(long delta) {
		for(int i = 0;i < components.size();i++) {
			((Component) components.get(i)).update(delta);
		}
	}
	
	public void updateEnd(long delta) {
		for(int i = 0;i < components.size();i++) {
			((Component) components.get(i)).updateEnd(delta);
		}
	}
	
	public void updatePhysicSensor() {
		for(int i = 0;i < components.size();i++) {
			((Component) components.get(i)).updatePhysicSensor();
		}
	}
	
	/**
	 * Takes the world transform of the collision object after a physics step.
	 */
	public void updatePhysicTransform() {
		final CollisionObject object = collision == null ? null : collision.getCollisionObject();
		if(object != null) {
			final Transform transform = MemoryAllocator.allocTransform();
			setWorldTransform(object.getTransform(transform));
			MemoryAllocator.free(transform);
		}
	}
	
	/**
	 * Called before each physics step.
	 */
	public void updateStep(long delta) {
		for(int i = 0;i < components.size();i++) {
			((Component) components.get(i)).updateStep(delta);
		}
	}
}

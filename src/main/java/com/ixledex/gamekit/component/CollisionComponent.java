package com.ixledex.gamekit.component;

import com.ixledex.physics.CollisionObject;

/**
 * Gives its game object a collision object of the screen's physics world; after each step the
 * object takes that collision object's transform.
 */
public class CollisionComponent extends Component {
	private final CollisionObject collisionObject;
	
	public CollisionComponent(CollisionObject collisionObject) {
		this.collisionObject = collisionObject;
	}
	
	public final CollisionObject getCollisionObject() {
		return collisionObject;
	}
}

package com.ixledex.gamekit;

/**
 * An exception thrown by a game object, carrying that object.
 */
public final class GameObjectException extends RuntimeException {
	private final GameObject object;
	
	public GameObjectException(Throwable cause, GameObject object) {
		super(String.valueOf(object), cause);
		this.object = object;
	}
	
	public final GameObject getGameObject() {
		return object;
	}
}

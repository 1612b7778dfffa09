package com.ixledex.gamekit;

/**
 * An exception thrown by a game object, carrying that object.
 */
public final class GameObjectException extends RuntimeException {
	public GameObjectException(Throwable cause, GameObject object) {
		super(String.valueOf(object), cause);
	}
}

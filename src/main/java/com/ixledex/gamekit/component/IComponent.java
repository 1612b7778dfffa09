package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;

/**
 * A part of a game object.
 */
public interface IComponent {
	GameObject getGameObject();
}

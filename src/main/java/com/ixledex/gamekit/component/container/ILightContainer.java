package com.ixledex.gamekit.component.container;

/**
 * A component that holds lights of the scene.
 */
public interface ILightContainer {
	/**
	 * The held lights, each an {@link com.ixledex.light.ILight}.
	 */
	Iterable getLights();
}

package com.ixledex.renderer;

/**
 * An {@code IRenderer} renders objects.
 * 
 */
public interface IRenderer {

	/**
	 * Takes any object; the interface puts no constraint on its type.
	 */
	void render(Object obj);
}

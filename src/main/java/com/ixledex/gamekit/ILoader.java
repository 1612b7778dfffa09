package com.ixledex.gamekit;

/**
 * Interface of an arbitrary loader implementation. Typically the implementation will load 
 * assets into the asset manager of a screen and create the scene graph.
 */
public interface ILoader {
	/**
	 * Load a screen into the running {@link Game}.
	 * @param screen the screen to load.
	 */
	void load(Object screen);
}

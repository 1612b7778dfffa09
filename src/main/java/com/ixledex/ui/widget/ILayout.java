package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;

/**
 * Places the children of a panel inside its internal viewport.
 */
public interface ILayout
{
	/** Sizes and places the children. */
	void resolve(Panel panel);

	/** Stores in viewport the smallest area (size only) that holds the children. */
	void resolveMinViewport(Panel panel, Viewport viewport);
}

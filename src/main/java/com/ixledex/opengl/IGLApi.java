package com.ixledex.opengl;

/**
 * A platform's GL binding as the scene sees it: it hands out the context to draw with.
 */
public interface IGLApi
{
	IGL getGL();
}

package com.ixledex.opengl;

import com.ixledex.scene.ISceneTarget;

/**
 * A platform's GL binding as the scene sees it: it hands out the context to draw with.
 */
public interface IGLApi
{
	IGL getGL();
	
	/**
	 * The target whose surface this api draws on.
	 */
	ISceneTarget getSceneTarget();
}

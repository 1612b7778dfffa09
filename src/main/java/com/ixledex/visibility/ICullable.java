package com.ixledex.visibility;

/**
 * An object that {@link Visibility} tests against the frustum.
 */
public interface ICullable extends IBoundable
{
	boolean isVisible();
	
	/**
	 * Set by the last cull: <code>true</code> if the volume was outside the frustum.
	 */
	void setCulled(boolean culled);
}

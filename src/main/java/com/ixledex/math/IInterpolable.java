package com.ixledex.math;

/**
 * A value that can be set between two others of its kind.
 */
public interface IInterpolable
{
	/**
	 * Sets this between from (progress 0) and to (progress 1).
	 * @return this
	 */
	Object interpolate(Object from, Object to, float progress);
}

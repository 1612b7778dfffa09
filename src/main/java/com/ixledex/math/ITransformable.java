package com.ixledex.math;

/**
 * An object placed by a transform.
 */
public interface ITransformable
{
	/** Copies the transform into out and returns it. */
	Transform getTransform(Transform out);
	
	void setTransform(Transform transform);
	
	/** Applies transform after the current one. */
	void transform(Transform transform);
}

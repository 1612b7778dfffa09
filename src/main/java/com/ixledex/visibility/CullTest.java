package com.ixledex.visibility;

/**
 * Result of {@link Visibility#cull(ICullable)}.
 */
public enum CullTest
{
	Visible,
	Culled,
	Invisible
}

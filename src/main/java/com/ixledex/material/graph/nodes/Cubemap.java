package com.ixledex.material.graph.nodes;

/**
 * A {@link TextureCube} whose map is set after construction, for environment lookups in the
 * reflected or refracted direction of input 0.
 */
public class Cubemap extends TextureCube
{
	public Cubemap()
	{
	}
}

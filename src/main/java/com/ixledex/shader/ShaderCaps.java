package com.ixledex.shader;

/**
 * Features a loaded {@link Shader} supports; the ordinal is the bit in its capability mask.
 */
public enum ShaderCaps
{
	/**
	 * Skin IDs, skin weights and the skin matrices.
	 */
	Skin,
	/**
	 * Morph target weights and positions.
	 */
	Target,
	/**
	 * Morph targets with normals.
	 */
	TargetN,
	/**
	 * Morph targets with tangents.
	 */
	TargetT,
	OpacityMap
}

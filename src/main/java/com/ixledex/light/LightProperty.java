package com.ixledex.light;

/**
 * A light value handed by {@link ILight#getProperty(ILightPropertyReceiver, LightProperty)} to a
 * receiver as up to four floats.
 */
public enum LightProperty
{
	/** r, g, b, a */
	ambient,
	/** r, g, b, a */
	diffuse,
	/** r, g, b, a */
	specular,
	/** x, y, z, w; w = 0 for a direction */
	positionOrDirection,
	/** x, y, z */
	spotDirection,
	/** angle in degrees; 180 for no cone */
	spotCutoff,
	/** x */
	spotExponent,
	/** constant, linear and quadratic factors */
	exponentialAttenuation
}

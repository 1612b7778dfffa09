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
	/** r, g, b of a light that has one color for diffuse and specular */
	color,
	/** x: specular exponent */
	shininess,
	/** x, y, z, w; w = 0 for a direction */
	positionOrDirection,
	/** x, y, z, w in the space of the view that {@link ILight#updateToView} was given */
	positionOrDirectionMv,
	/** x, y, z */
	spotDirection,
	/** x, y, z in view space */
	spotDirectionMv,
	/** angle in degrees; 180 for no cone */
	spotCutoff,
	/** x */
	spotExponent,
	/** constant, linear and quadratic factors */
	exponentialAttenuation,
	/** x: linear factor */
	linearAttenuation,
	/** x, y, width, height of the light's extent on screen, in normalized device coordinates */
	screenProj
}

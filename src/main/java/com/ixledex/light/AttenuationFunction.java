package com.ixledex.light;

/**
 * How a light weakens with distance, from its constant, linear and quadratic factors.
 */
public enum AttenuationFunction
{
	/** OpenGL's: 1 / (constant + linear * d + quadratic * d * d). */
	Standard;
	
	/**
	 * @param factors constant, linear and quadratic factors.
	 */
	public final float getAttenuationAt(final float distance, final float[] factors)
	{
		return 1f / (factors[0] + factors[1] * distance + factors[2] * distance * distance);
	}
	
	/**
	 * The same attenuation in GLSL.
	 * 
	 * @param factors a vec3 expression of the constant, linear and quadratic factors.
	 */
	public final String glsl(final String factors, final String distance)
	{
		return "1.0 / (" + factors + ".x + " + factors + ".y * " + distance + " + " + factors + ".z * " + distance + " * " + distance + ")";
	}
	
	/**
	 * Distance at which the attenuation falls to the given level.
	 * 
	 * @return {@link Float#POSITIVE_INFINITY} if it never falls that low, 0 if it is that low at
	 *         the light already.
	 */
	public final float getDistanceAtAttenuation(final float attenuation, final float[] factors)
	{
		final float c = factors[0] - 1f / attenuation;
		final float l = factors[1];
		final float q = factors[2];
		final float distance;
		if (q != 0f)
			distance = (float)((-l + Math.sqrt(l * l - 4f * q * c)) / (2f * q));
		else if (l != 0f)
			distance = -c / l;
		else
			return c < 0f ? Float.POSITIVE_INFINITY : 0f;
		return distance > 0f ? distance : 0f;
	}
}

package com.ixledex.light;

/**
 * Kind of light: a direction (w = 0), or a position that shines all around or in a cone.
 */
public enum LightType
{
	Directional,
	Positional,
	Spot;
	
	public final boolean isSpot()
	{
		return this == Spot;
	}
	
	/**
	 * @return <code>true</code> for a light with a position, spot lights included.
	 */
	public final boolean isPositional()
	{
		return this != Directional;
	}
}

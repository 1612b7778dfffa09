package com.ixledex.light;

import com.ixledex.util.Array;

/**
 * The lights of a scene and the global ambient light.
 */
public final class Lights
{
	private final Array<ILight> lights = new Array<ILight>();
	/** RGBA; OpenGL's default light model ambient. */
	private final float[] ambientGlobal = { 0.2f, 0.2f, 0.2f, 1f };
	
	/**
	 * @return the live RGBA array.
	 */
	public final float[] getAmbientGlobal()
	{
		return this.ambientGlobal;
	}
	
	public final int getNumLights()
	{
		return this.lights.size();
	}
	
	public final ILight getLight(final int index)
	{
		return this.lights.get(index);
	}
}

package com.ixledex.light;

import com.ixledex.visibility.IVolume;

/**
 * How lights are turned into shading values: it reads a light's properties, tells how strongly a
 * light reaches a volume and how many lights one object may take.
 */
public interface ILightModel extends ILightPropertyReceiver
{
	/**
	 * @return <code>false</code> if the light did not hand on one of the properties.
	 */
	boolean setLightProperties(ILight light, boolean compatMode);
	
	/**
	 * @return how strongly the light reaches the volume; larger is stronger.
	 */
	float getLightIntensityAt(ILight light, IVolume volume);
	
	int getMaxNumLights();
}

package com.ixledex.light;

/**
 * Takes the values of a light, one property at a time.
 */
public interface ILightPropertyReceiver
{
	/**
	 * @return <code>false</code> if the receiver does not take this property.
	 */
	boolean setLightProperty(LightProperty property, float x, float y, float z, float w);
}

package com.ixledex.light;

/**
 * A light of the scene.
 */
public interface ILight
{
	boolean isLightActive();
	
	/**
	 * Hands the value of one property to the receiver.
	 * 
	 * @return the receiver's answer, <code>false</code> if the property was not taken.
	 */
	boolean getProperty(ILightPropertyReceiver receiver, LightProperty property);
}

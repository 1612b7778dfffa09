package com.ixledex.light;

import com.ixledex.camera.View;
import com.ixledex.visibility.ICullable;

/**
 * A light of the scene. Its volume, when it has one, bounds where it lights; the scene culls it
 * against the view before it is drawn with.
 */
public interface ILight extends ICullable
{
	LightType getLightType();
	
	boolean isLightActive();
	
	/**
	 * Set by the last cull: <code>true</code> if the light's volume was outside the frustum.
	 */
	boolean isCulled();
	
	/**
	 * Brings the view-space values (positionOrDirectionMv, spotDirectionMv, screenProj) up to date.
	 */
	void updateToView(View view);
	
	/**
	 * Hands the value of one property to the receiver.
	 * 
	 * @return the receiver's answer, <code>false</code> if the property was not taken.
	 */
	boolean getProperty(ILightPropertyReceiver receiver, LightProperty property);
}

package com.ixledex.opengl.helper;

import com.ixledex.math.Area;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;

/**
 * Picks objects by color: the picking pass draws each object in the color that this picker gives
 * it. The application hands a picker in (RenderOptions.setPickingPicker).
 */
public interface Picker
{
	/**
	 * @return the RGBA color that identifies the object in the picking pass.
	 */
	int getColorId(Object object);
	
	/**
	 * Called by the scene view, before it renders, for each input that asked for picking.
	 * 
	 * @param area the picked area of the view, from its lower-left corner.
	 */
	void processPicking(IGLApi api, SceneView view, PickingEvent event, Area area);
}

package com.ixledex.opengl.helper;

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
}

package com.ixledex.io.event;

/**
 * The result tells whether the listener consumed the event.
 */
public interface MouseWheelListener
{
	public boolean mouseWheelMoved(MouseWheelEvent e);
}

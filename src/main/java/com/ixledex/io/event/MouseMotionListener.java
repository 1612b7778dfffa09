package com.ixledex.io.event;

/**
 * The boolean results tell whether the listener consumed the event.
 */
public interface MouseMotionListener
{
	public boolean mouseDragged(MouseEvent e);

	public boolean mouseMoved(MouseEvent e);
}

package com.ixledex.io.event;

/**
 * The boolean results tell whether the listener consumed the event.
 */
public interface MouseListener
{
	public boolean mouseClicked(MouseEvent e);

	public void mouseEntered(MouseEvent e);

	public void mouseExited(MouseEvent e);

	public boolean mousePressed(MouseEvent e);

	public boolean mouseReleased(MouseEvent e);
}

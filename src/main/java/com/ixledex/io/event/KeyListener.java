/*
 * Receives key pressed, released and typed events, one method each.
 */
package com.ixledex.io.event;

public interface KeyListener
{
	public void keyPressed(KeyEvent e);

	public void keyReleased(KeyEvent e);

	public void keyTyped(KeyEvent e);
}

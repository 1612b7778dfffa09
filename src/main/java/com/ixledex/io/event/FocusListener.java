/*
 * Told through focusGained and focusLost when a source gains or loses focus.
 */
package com.ixledex.io.event;

public interface FocusListener
{
	public void focusGained(FocusEvent e);

	public void focusLost(FocusEvent e);
}

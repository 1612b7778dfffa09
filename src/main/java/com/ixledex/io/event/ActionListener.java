/*
 * Receives an ActionEvent through actionPerformed when an action happens.
 */
package com.ixledex.io.event;

public interface ActionListener
{
	public void actionPerformed(ActionEvent e);
}

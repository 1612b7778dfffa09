package com.ixledex.io.event;

/**
 * An action performed on a widget (id 1001).
 */
public class ActionEvent extends InputEvent
{
	public ActionEvent(Object source, int id, long when, String command, int modifiers)
	{
		super(source, id, when, modifiers);
	}
}

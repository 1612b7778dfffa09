package com.ixledex.io.event;

/**
 * The mouse wheel was moved (id 507).
 */
public class MouseWheelEvent extends InputEvent
{
	public MouseWheelEvent(Object source, int id, long when, int modifiers)
	{
		super(source, id, when, modifiers);
	}
}

package com.ixledex.io.event;

/**
 * The state of the source has changed.
 */
public class ChangeEvent
{
	public ChangeEvent(Object source)
	{
	}
}

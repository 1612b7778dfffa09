package com.ixledex.io.event;

/**
 * The state of the source has changed.
 */
public class ChangeEvent
{
	protected final Object	source;

	public ChangeEvent(Object source)
	{
		this.source = source;
	}
}

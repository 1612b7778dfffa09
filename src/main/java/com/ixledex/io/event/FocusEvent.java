package com.ixledex.io.event;

/**
 * The source gained (id 1004) or lost (id 1005) the focus.
 */
public class FocusEvent
{
	protected final Object	source;
	protected final int		id;

	public FocusEvent(Object source, int id)
	{
		this.source = source;
		this.id = id;
	}
}

package com.ixledex.io.event;

/**
 * The source gained (id 1004) or lost (id 1005) the focus.
 */
public class FocusEvent
{
	public FocusEvent(Object source, int id)
	{
	}
}

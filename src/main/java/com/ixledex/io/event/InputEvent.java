package com.ixledex.io.event;

/**
 * Base of the key, mouse and action events: the source, the event id, the time in milliseconds
 * and the extended modifiers. Ids and modifier masks follow java.awt (shift 64, ctrl 128).
 */
public class InputEvent
{
	protected final Object	source;
	protected final int		id;
	protected final long	when;
	protected final int		modifiers;

	public InputEvent(Object source, int id, long when, int modifiers)
	{
		this.source = source;
		this.id = id;
		this.when = when;
		this.modifiers = modifiers;
	}

	public final int getID()
	{
		return this.id;
	}

	public final int getModifiersEx()
	{
		return this.modifiers;
	}

	public final long getWhen()
	{
		return this.when;
	}

	public final boolean isControlDown()
	{
		return (this.modifiers & 128) != 0;
	}

	public final boolean isShiftDown()
	{
		return (this.modifiers & 64) != 0;
	}
}

package com.ixledex.io.event;

import com.ixledex.math.Point;
import com.ixledex.scene.IComponent;

/**
 * A mouse (or emulated touch) event on a component: clicked 500, pressed 501, released 502,
 * moved 503, entered 504, exited 505, dragged 506. Buttons are 1 left, 2 middle, 3 right.
 */
public class MouseEvent extends InputEvent
{
	/**
	 * Largest squared distance in pixels between a press and a release that still makes a click.
	 */
	public static int		CLICK_TOLERANCE		= 100;

	/**
	 * Milliseconds within which a second click makes a double click.
	 */
	public static final long	DOUBLE_CLICK_DELAY	= 300L;

	private final int	x;
	private final int	y;
	private final int	clickCount;
	private final int	button;

	public MouseEvent(IComponent source, int id, long when, int modifiers, int x, int y, int clickCount, int button)
	{
		super(source, id, when, modifiers);
		this.x = x;
		this.y = y;
		this.clickCount = clickCount;
		this.button = button;
	}

	public final int getButton()
	{
		return this.button;
	}

	public final int getClickCount()
	{
		return this.clickCount;
	}

	public final IComponent getComponent()
	{
		return (IComponent)this.source;
	}

	/**
	 * Returns a new point, so the caller may keep it.
	 */
	public final Point getPoint()
	{
		return new Point(this.x, this.y);
	}

	public final int getX()
	{
		return this.x;
	}

	public final int getY()
	{
		return this.y;
	}

	/**
	 * Returns a copy of this event with another click count.
	 */
	public final MouseEvent withClickCount(int clickCount)
	{
		return new MouseEvent(getComponent(), this.id, this.when, this.modifiers, this.x, this.y, clickCount, this.button);
	}

	/**
	 * Returns a copy of this event with another id.
	 */
	public final MouseEvent withID(int id)
	{
		return new MouseEvent(getComponent(), id, this.when, this.modifiers, this.x, this.y, this.clickCount, this.button);
	}
}

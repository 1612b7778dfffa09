package com.ixledex.ui;

import com.ixledex.ui.widget.Widget;

/**
 * Named set of widget settings from a theme, applied to each widget whose style names it.
 */
public abstract class Style
{
	private final String name;

	protected Style(String name)
	{
		this.name = name;
	}

	public final String getName()
	{
		return name;
	}

	/** Sets this style's values on the widget. */
	public abstract void apply(UI ui, Widget widget);
}

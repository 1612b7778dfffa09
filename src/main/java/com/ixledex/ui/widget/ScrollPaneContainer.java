package com.ixledex.ui.widget;

import com.ixledex.ui.UI;

/**
 * Window of a ScrollPane: holds the contents and clips them to its viewport.
 */
public class ScrollPaneContainer extends Panel
{
	public final ScrollPane scroller;
	int requestedHeight = -1;

	ScrollPaneContainer(ScrollPane scroller)
	{
		this.scroller = scroller;
		setInsets(0, 0, 0, 0);
	}

	/** Asks the pane for a window of this height; -1 takes the contents' height. */
	public final void requestHeight(int height)
	{
		if (requestedHeight != height)
		{
			requestedHeight = height;
			scroller.notifyEventDelay(NotifyEvent.minSync);
			scroller.notifyEventDelay(NotifyEvent.resizeSync);
		}
	}

	@Override
	protected void renderGL(UI ui)
	{
		ui.getSpriteRenderer().scissorBegin(getViewport());
		super.renderGL(ui);
		ui.getSpriteRenderer().scissorEnd();
	}
}

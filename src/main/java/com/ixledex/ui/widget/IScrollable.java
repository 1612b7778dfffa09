package com.ixledex.ui.widget;

/**
 * A widget that tells a scroll pane how far one scroll step moves it; -1 for no preferred step.
 */
public interface IScrollable
{
	int getStepForHorizontalScrolling();

	int getStepForVerticalScrolling();
}

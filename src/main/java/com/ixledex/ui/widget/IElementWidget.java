package com.ixledex.ui.widget;

/**
 * Makes the widget that shows one element of a List, and reads the element back.
 */
public interface IElementWidget
{
	Widget createWidgetFromElement(List list, int index, Object element);

	Object getElementFromWidget(List list, int index);

	void updateElementWidgetState(List list, int index, List.ElementState state);
}

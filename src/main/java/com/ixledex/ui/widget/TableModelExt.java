package com.ixledex.ui.widget;

/**
 * Optional part of a TableModel: a widget of its own for a cell (null for a plain label) and a
 * tooltip per cell.
 */
public interface TableModelExt
{
	Widget createWidget(int row, int column);

	Object getTooltip(int row, int column);
}

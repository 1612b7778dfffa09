package com.ixledex.ui.widget;

/**
 * Rows and columns of values shown by a Table.
 */
public interface TableModel
{
	int getNumRows();

	int getNumColumns();

	Object getTitle(int column);

	Object getElement(int row, int column);

	boolean isElementEditable(int row, int column);

	void setElement(int row, int column, String value);
}

/*
 * Supplies the column count, titles and cell values for a tree table; userObject is the row node's
 * data.
 */
package com.ixledex.ui.widget;

public interface TreeTableModel {

	int getNumColumns();

	Object getTitle(int column);

	Object getElement(int row, int column, Object userObject);

	Object getTooltip(int row, int column, Object userObject);

	boolean isElementEditable(int row, int column);

	void setElement(int row, int column, String value);
}

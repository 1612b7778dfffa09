package com.ixledex.ui.widget;

import static org.junit.Assert.assertArrayEquals;

import com.ixledex.util.Tree;

import org.junit.Test;

public class TreeTableTest
{
	/** A collapsed child keeps its rows hidden when its parent is collapsed and expanded again. */
	@Test
	public void reexpandedParentKeepsACollapsedChildsRowsHidden()
	{
		final Tree root = new Tree("root"), parent = new Tree("parent"), child = new Tree("child");
		root.addChild(parent);
		parent.addChild(child);
		child.addChild(new Tree("grandchild"));
		final TreeTable table = new TreeTable();
		table.set(root, new TreeTableModel()
		{
			public int getNumColumns() { return 1; }
			public Object getTitle(int column) { return "name"; }
			public Object getElement(int row, int column, Object userObject) { return userObject; }
			public Object getTooltip(int row, int column, Object userObject) { return null; }
			public boolean isElementEditable(int row, int column) { return false; }
			public void setElement(int row, int column, String value) { }
		});
		// the title, then a row each for parent, child and grandchild
		final TreeTableItem parentItem = (TreeTableItem) table.getWidget(1), childItem = (TreeTableItem) table.getWidget(2);
		childItem.setExpanded(false);
		parentItem.setExpanded(false);
		parentItem.setExpanded(true);
		assertArrayEquals(new boolean[] { true, true, false }, table.getRowVisibility());
	}
}

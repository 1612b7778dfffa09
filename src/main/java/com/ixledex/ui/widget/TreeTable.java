/*
 * Shows a Tree as a table and acts as its own table model. set flattens the tree into nodeList, so
 * row i is the i-th listed node. Column 0 is drawn by TreeTableItem widgets indented by depth.
 * Other columns are delegated to a TreeTableModel, which is handed the row node's data. Selection
 * changes and node mouse events first reach the overridable hooks, then each registered
 * TreeListener, and a listener that throws is logged.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

public class TreeTable extends Table implements TableModel, TableModelExt {

	/**
	 * Listeners are called in the order they were added.
	 */
	private final Array treeListeners;
	private TreeRendererDataProvider rendererDataProvider;
	private TreeTableModel treeModel;
	private Tree tree;
	protected Array nodeList;
	/**
	 * Indent added per depth level in the tree column; the default is 6.
	 */
	private int insetDecal;

	public TreeTable() {
		this.treeListeners = new Array();
		this.insetDecal = 6;
	}

	public final void addTreeListener(TreeListener treeListener) {
		this.treeListeners.add(treeListener);
	}

	@Override
	public final Widget createWidget(int rowIndex, int columnIndex) {
		final TreeTableItem tableItem;

		if (columnIndex == 0) {
			final Tree node = (Tree) this.nodeList.get(rowIndex);
			final int depth = MathFunc.max(Trees.distance(this.tree, node) - 1, 0);

			tableItem = new TreeTableItem(this, node);
			tableItem.setStyle("panelWithBorder-default");
			tableItem.getConstraint().anchor = Anchor.Left;

			final Label tooltipLabel = new Label();
			tooltipLabel.setStyle("labelWithBorder-default");
			tooltipLabel.setTextObject(node);
			tableItem.setTooltip(tooltipLabel);

			// Depth is the distance from the root minus one, floored at 0, so a direct child of
			// the root gets an inset of 0*6+2 = 2 and a grandchild gets 1*6+2 = 8 with the default
			// decal.
			tableItem.rowPanel.setInsets(0, depth * this.insetDecal + 2, 2, 0);
		} else {
			// Only column 0 gets a custom widget here.
			tableItem = null;
		}
		return tableItem;
	}

	protected final boolean fireOnNodeMouseEvent(MouseEvent event, Tree node, Widget widget) {
		boolean handled = false;
		// The hook and the listeners run only when this table is visible and enabled through its
		// parents; because |= does not short-circuit, every listener is still called after one
		// returns true.
		if (this.isVisibleAndEnabledHerited()) {
			handled = this.onNodeMouseEvent(event, node, widget);
			for (int i = 0; i < this.treeListeners.size(); i++) {
				final TreeListener treeListener = (TreeListener) this.treeListeners.get(i);
				try {
					handled |= treeListener.onNodeMouseEvent(event, node, widget);
				} catch (Throwable th) {
					Log.printStack(th);
				}
			}
		}
		return handled;
	}

	protected final void fireSelectionChanged() {
		// Unlike mouse events, selection notices need only inherited enablement, not visibility.
		if (this.isEnabledHerited()) {
			this.onSelectionChanged();
			for (int i = 0; i < this.treeListeners.size(); i++) {
				final TreeListener treeListener = (TreeListener) this.treeListeners.get(i);
				try {
					treeListener.onSelectionChanged();
				} catch (Throwable th) {
					Log.printStack(th);
				}
			}
		}
	}

	@Override
	public final Object getElement(int row, int column) {
		final Tree node = (Tree) this.nodeList.get(row);
		final Object data = node.get();

		return this.treeModel.getElement(row, column, data);
	}

	public final int getInsetDecal() {
		return this.insetDecal;
	}

	@Override
	public final int getNumColumns() {
		final int numColumns = this.treeModel.getNumColumns();
		// Column 0 is the tree column itself, so a model reporting no columns is rejected.
		if (numColumns <= 0) {
			throw new IllegalStateException("Minimum num of column is 1");
		}
		return numColumns;
	}

	@Override
	public final int getNumRows() {
		return this.nodeList.size();
	}

	public final TreeRendererDataProvider getRendererDataProvider() {
		return this.rendererDataProvider;
	}

	public final Tree getSelectedNode() {
		final Tree selectedNode;
		final int selectedRow = this.getSelectedRow();
		// A negative selected row means nothing is selected, which yields null.
		if (selectedRow >= 0) {
			selectedNode = (Tree) this.nodeList.get(selectedRow);
		} else {
			selectedNode = null;
		}
		return selectedNode;
	}

	@Override
	public final Object getTitle(int column) {
		return this.treeModel.getTitle(column);
	}

	@Override
	public final Object getTooltip(int row, int column) {
		final Tree node = (Tree) this.nodeList.get(row);
		final Object data = node.get();

		return this.treeModel.getTooltip(row, column, data);
	}

	public final Tree getTree() {
		return this.tree;
	}

	public final TreeTableModel getTreeModel() {
		return this.treeModel;
	}

	@Override
	public final boolean isElementEditable(int row, int column) {
		final boolean isEditable;
		switch (column) {
			// The tree column is never editable; only the other columns defer to the model.
			case 0:
				isEditable = false;
				break;
			default:
				isEditable = this.treeModel.isElementEditable(row, column);
				break;
		}
		return isEditable;
	}

	protected boolean onNodeMouseEvent(MouseEvent event, Tree tree, Widget widget) {
		return false;
	}

	protected void onSelectionChanged() {
		// Nothing to do
	}

	protected void onShowPopup(int x, int y) {
		// Nothing to do
	}

	public final boolean removeTreeListener(TreeListener treeListener) {
		return this.treeListeners.remove(treeListener);
	}

	public final void set(Tree tree, TreeTableModel treeModel) {
		this.tree = tree;
		this.treeModel = treeModel;
		// The row list is rebuilt on each call. nodeList stays null until the first call, so the
		// row-based methods need set first. A null tree leaves no rows and detaches the table
		// model.
		this.nodeList = new Array();
		if (tree != null) {
			this.nodeList.addElements(Trees.list(tree, false));
		}
		this.setTableModel(tree != null ? this : null);
	}

	@Override
	public final void setElement(int row, int column, String data) {
		switch (column) {
			case 0:
				// Column 0 cannot be edited, so writing to it is a state error.
				throw new IllegalStateException();
			default:
				this.treeModel.setElement(row, column, data);
				break;
		}
	}

	public void setExpandToSelection(boolean expand) {
		// Nothing to do
	}

	public final void setInsetDecal(int decal) {
		this.insetDecal = decal;
	}

	public final void setRendererDataProvider(TreeRendererDataProvider rendererDataProvider) {
		this.rendererDataProvider = rendererDataProvider;
	}

	public final void setSelectedNode(Tree node) {
		// A node's row is its position in nodeList.
		this.setSelectedRow(this.nodeList.indexOf(node));
	}

	@Override
	protected void setSelectedRow(int selectedRow) {
		// Listeners fire only on a real change, so selecting the current row again does nothing.
		if (selectedRow != this.getSelectedRow()) {
			super.setSelectedRow(selectedRow);
			this.fireSelectionChanged();
		}
	}
}

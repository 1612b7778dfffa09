package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

/**
 * Tree row widget used in column 0 of a TreeTable.
 */
final class TreeTableItem extends TreeItem {

	private final TreeTable table;

	public TreeTableItem(TreeTable treeTable, Tree node) {
		super(node);

		this.table = treeTable;

		// This runs after the table field is set, so setExpanded and updateStyles can use the
		// table. The styles are reapplied so that the renderer provider's thumbnail takes effect.
		this.setExpanded(true);
		this.updateStyles();
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// Nothing to do
	}

	@Override
	protected final String getThumbnailStyle() {
		String style = null;
		// The table is not yet set while the super constructor runs
		if (this.table != null && this.table.getRendererDataProvider() != null) {
			style = this.table.getRendererDataProvider().getThumbnailStyle(this.tree, this.isExpandable(), this.isExpanded());
		}
		// If the provider is missing or returns null, the default file and folder styles are used.
		return style != null ? style : super.getThumbnailStyle();
	}

	@Override
	public final boolean mouseClicked(MouseEvent event) {
		boolean handled = super.mouseClicked(event);
		// The base double-click toggle runs first, then the table's listeners, and their results
		// are combined.
		handled |= this.table.fireOnNodeMouseEvent(event, this.tree, this.rowPanel);
		return handled;
	}

	@Override
	public final void mouseEntered(MouseEvent event) {
		super.mouseEntered(event);
		this.table.fireOnNodeMouseEvent(event, this.tree, this.rowPanel);
	}

	@Override
	public final void mouseExited(UI ui, MouseEvent event) {
		super.mouseExited(ui, event);
		this.table.fireOnNodeMouseEvent(event, this.tree, this.rowPanel);
	}

	@Override
	protected final void setExpanded(boolean expanded) {
		super.setExpanded(expanded);

		final boolean[] rowVisibility = this.table.getRowVisibility();
		// Nothing is marked while the table has no visibility array. A listed subtree node shows
		// when this item is expanded and so is each node between, and nodes that are not in the
		// table are skipped.
		if (rowVisibility != null) {
			for (Tree tree : (Iterable<Tree>) Trees.list(this.tree, false)) {
				final int rowIndex = this.table.nodeList.indexOf(tree);
				if (rowIndex >= 0) {
					final Tree parent = this.tree.findParent(tree);
					rowVisibility[rowIndex] = expanded && (parent == this.tree
							|| rowVisibility[this.table.nodeList.indexOf(parent)] && isExpanded(parent));
				}
			}
			this.table.onVisibilityChanged();
		}
	}

	/** Whether the node's item is expanded; a node whose item is not made yet counts as expanded. */
	private boolean isExpanded(Tree node) {
		for (int i = 0; i < this.table.getNumWidgets(); i++) {
			final Widget widget = this.table.getWidget(i);
			if (widget instanceof TreeTableItem && ((TreeTableItem) widget).tree == node) {
				return ((TreeTableItem) widget).isExpanded();
			}
		}
		return true;
	}

	@Override
	public final String toString() {
		// The provider's display text, if any, becomes the label text. Otherwise the node data's
		// toString is used.
		return this.table != null && this.table.getRendererDataProvider() != null ? table.getRendererDataProvider().getDisplayText(this.tree
				.get()) : super.toString();
	}
}

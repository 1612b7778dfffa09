/*
 * Builds one tree row: an expand toggle, a thumbnail button and a label, laid out left to right in
 * a grid inside this panel. The toggle's selected state is the expanded state. A user toggle
 * reaches setExpanded through stateChanged, and a button 1 double click on the thumbnail or label
 * flips it too, so a subclass can hook expansion by overriding setExpanded. Styles come from
 * whether the wrapped node has children and is expanded, and are refreshed only when updateStyles
 * runs. Equality rests on the identity of the wrapped node.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Tree;

abstract class TreeItem extends Panel implements ActionListener, ChangeListener, MouseListener {

	protected final Tree tree;
	private final CheckButton expandButton;
	private final Button thumbnailButton;
	private final Label label;
	protected final Panel rowPanel;

	private boolean selected;

	public TreeItem(Tree tree) {
		// Init members
		this.tree = tree;

		// Init expandButton
		this.expandButton = new CheckButton();
		// Clearing the style leaves the button unstyled until updateStyles gives it a real style
		// at the end of construction.
		this.expandButton.setStyle(null);
		this.expandButton.addChangeListener(this);
		Constraint constraint = this.expandButton.getConstraint();
		constraint.gridX = 0;
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.anchor = Anchor.Center;

		// Init thumbnailButton
		this.thumbnailButton = new Button();
		this.thumbnailButton.setStyle(null);
		this.thumbnailButton.setInsets(0, 0, 0, 0);
		this.thumbnailButton.setAutoPack(true);
		this.thumbnailButton.addActionListener(this);
		this.thumbnailButton.addMouseListener(this);
		constraint = this.thumbnailButton.getConstraint();
		constraint.gridX = 1;
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.anchor = Anchor.Center;

		// Init label
		this.label = new Label();
		this.label.setTextObject(this);
		this.label.addActionListener(this);
		this.label.addMouseListener(this);
		constraint = this.label.getConstraint();
		constraint.gridX = 2;
		// Only the label has horizontal weight, so extra row width goes to it while the buttons in
		// columns 0 and 1 keep their size.
		constraint.weightX = 1;
		constraint.fillHeight = true;
		constraint.anchor = Anchor.Left;

		// Init rowPanel
		this.rowPanel = new Panel();
		this.rowPanel.setLayout(new GridLayout());
		this.rowPanel.setInsets(0, 0, 0, 0);
		this.rowPanel.add(this.expandButton);
		this.rowPanel.add(this.thumbnailButton);
		this.rowPanel.add(this.label);
		constraint = this.rowPanel.getConstraint();
		constraint.gridY = 0;
		constraint.weightX = 1;
		constraint.fillWidth = true;
		constraint.fillHeight = true;

		// Init panel
		this.setInsets(0, 0, 0, 0);
		this.setLayout(new GridLayout());
		this.add(this.rowPanel);

		this.label.setStyle("labelTree-default");

		// This runs before a subclass constructor body, so an overridden getThumbnailStyle must
		// cope with subclass fields that are still unset; TreeTableItem checks its table for null
		// for this reason.
		this.updateStyles();
	}

	/**
	 * Two items are equal only when they have the exact same class and wrap the very same node
	 * object; hashCode uses that node's hash, so equal items hash alike.
	 */
	@Override
	public final boolean equals(Object obj) {
		boolean equal = true;
		if (this == obj) {
			// Nothing to do
		} else if (obj == null || this.getClass() != obj.getClass()) {
			equal = false;
		} else if (this.tree != ((TreeItem) obj).tree) {
			equal = false;
		}
		return equal;
	}

	protected final int getItemHeight() {
		return MathFunc.max(this.thumbnailButton.getHeightOnScreen(), this.label.getHeightOnScreen());
	}
	
	protected String getThumbnailStyle() {
		final String nodeIconStyle;
		// A leaf gets the file icon, and a node with children gets the open or closed folder
		// depending on the toggle.
		if (!this.isExpandable()) {
			nodeIconStyle = "treeFile-default";
		} else if (this.isExpanded()) {
			nodeIconStyle = "treeFolderOpen-default";
		} else {
			nodeIconStyle = "treeFolderClose-default";
		}
		return nodeIconStyle;
	}

	@Override
	public final int hashCode() {
		return this.tree.hashCode();
	}

	protected final boolean isExpandable() {
		// A node counts as expandable only while it has at least one child, so children added
		// later change the styles only after updateStyles runs again.
		return this.tree.getNumChilds() > 0;
	}

	protected final boolean isExpanded() {
		return this.expandButton.isSelected();
	}

	protected final boolean isSelected() {
		return this.selected;
	}

	@Override
	public boolean mouseClicked(MouseEvent event) {
		// Returning false leaves the event unconsumed, so other listeners still see the double
		// click.
		if (event.getButton() == 1 && event.getClickCount() == 2) {
			this.setExpanded(!this.isExpanded());
		}
		return false;
	}

	@Override
	public void mouseEntered(MouseEvent event) {
		// Nothing to do
	}

	@Override
	public void mouseExited(MouseEvent event) {
		// Nothing to do
	}

	@Override
	public boolean mousePressed(MouseEvent event) {
		return false;
	}

	@Override
	public boolean mouseReleased(MouseEvent event) {
		return false;
	}

	protected void setExpanded(boolean expanded) {
		this.expandButton.setSelected(expanded);
	}

	@Deprecated
	protected final void setSelected(boolean selected) {
		if (this.selected != selected) {
			this.selected = selected;
			// The label style is swapped only when the flag really changes.
			this.label.setStyle(selected ? "labelTreeSelected-default" : "labelTree-default");
		}
	}

	@Override
	public final void stateChanged(ChangeEvent event) {
		// This reacts only while the toggle reports that its value is adjusting, and then forwards
		// the toggle's own state to setExpanded so that an override sees the change.
		if (this.expandButton.isValueAdjusting()) {
			this.setExpanded(this.expandButton.isSelected());
		}
	}

	@Override
	public String toString() {
		return this.tree.get().toString();
	}

	protected final void updateStyles() {
		// The expand toggle gets the selected node style whenever the node has children, whatever
		// its expanded state.
		this.expandButton.setStyle(this.isExpandable() ? "treeNodeSelected-default" : "treeNode-default");
		this.thumbnailButton.setStyle(this.getThumbnailStyle());
	}
}

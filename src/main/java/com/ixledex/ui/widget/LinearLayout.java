/*
 * Lays out a panel's children in one row or column by rewriting each child's grid constraint from
 * its index, then passes the panel to the inherited grid layout. Both resolve and
 * resolveMinViewport reassign the grid first, so children are renumbered on every pass after adds
 * or removes.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;

/**
 * @see {@link GridLayout}
 *
 */
public final class LinearLayout extends GridLayout {
	private Orientation orientation;
	
	public LinearLayout() {
		this(Orientation.horizontal);
	}

	public LinearLayout(Orientation orientation) {
		super();
		setOrientation(orientation);
	}

	/**
	 * Null slots are skipped but still use up an index. Reversed orientations count from the end:
	 * with 3 widgets, horizontalLeft puts index 0 at gridX 2 and index 2 at gridX 0.
	 */
	private final void layoutWidgets (Panel pane) {
		int widgetsCount = pane.getNumWidgets();
		for (int i=0; i<widgetsCount; i++) {
			final Widget widget = pane.getWidget(i);

			if (widget != null) {
				final Constraint constraint = widget.getConstraint();
				
				switch (orientation) {
				case horizontal:
					constraint.gridX = i;
					constraint.gridY = 0;
					break;
				case vertical:
					constraint.gridX = 0;
					constraint.gridY = i;
					break;
				case horizontalLeft:
					constraint.gridX = widgetsCount-1-i;
					constraint.gridY = 0;
					break;
				case verticalDown:
					constraint.gridX = 0;
					constraint.gridY = widgetsCount-1-i;
					break;
				}
			}
		}
	}

	public final Orientation getOrientation () { return orientation; }

	/**
	 * place widgets over a linear axis
	 */
	@Override
	public final void resolve (Panel panel) {
		layoutWidgets(panel);

		super.resolve(panel);
	}

	/**
	 * place widgets over a linear axis
	 */
	@Override
	public final void resolveMinViewport (Panel panel, Viewport viewport) {
		layoutWidgets(panel);
		super.resolveMinViewport(panel, viewport);
	}

	public final void setOrientation (Orientation orientation) {
		this.orientation = orientation;
	}
}

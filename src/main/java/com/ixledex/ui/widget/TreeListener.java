/*
 * Callbacks for mouse events on a node's row and for selection changes.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.util.Tree;

public interface TreeListener {

	boolean onNodeMouseEvent(MouseEvent event, Tree node, Widget widget);

	void onSelectionChanged();
}

package com.ixledex.ui.widget;

import com.ixledex.util.Tree;

/**
 * Lets the owner customise the text and thumbnail of tree rows.
 */
public interface TreeRendererDataProvider {

	/**
	 * This receives the node's data object, not the Tree node.
	 */
	String getDisplayText(Object data);

	/**
	 * @param node The node to render the thumbnail.
	 * @param expandable <code>true</code> when the node can be expanded.
	 * @param expanded <code>true</code> when the node is expanded.
	 * @return The thumbnail style.
	 */
	String getThumbnailStyle(Tree node, boolean expandable, boolean expanded);
}

package com.ixledex.util;

/**
 * Called once for each parent and child pair; returns a result for that pair.
 */
public interface IVisitor2
	{
	
	/**
	* Visits a parent node in context to a child node.
	*/
	Object visit( Object parent, Object child );
	
	}

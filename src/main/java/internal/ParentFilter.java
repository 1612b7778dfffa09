package internal;

import com.ixledex.util.IFilter;
import com.ixledex.util.ITree;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

/**
 * Accepts the node that has the given node as a direct child.
 */
public final class ParentFilter implements IFilter
	{
	
	private final Tree child;
	
	public ParentFilter( Tree child )
		{
		this.child = child;
		}
	
	public boolean accept( Object value )
		{
		// Children are compared by identity.
		return Trees.indexOfChild( (ITree) value, child ) >= 0;
		}
	
	}

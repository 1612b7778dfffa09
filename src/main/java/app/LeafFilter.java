package app;

import com.ixledex.util.IFilter;
import com.ixledex.util.ITree;

/**
 * Accepts the nodes without children.
 */
public final class LeafFilter implements IFilter
	{
	
	public boolean accept( Object node )
		{
		return ((ITree) node).getNumChilds() == 0;
		}
	
	}

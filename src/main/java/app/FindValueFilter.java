package app;

import com.ixledex.util.IFilter;
import com.ixledex.util.Tree;

/**
 * Accepts the tree node whose value equals the given one (null matches null).
 */
public final class FindValueFilter implements IFilter
	{
	
	private final Object value;
	
	public FindValueFilter( Object value )
		{
		this.value = value;
		}
	
	public boolean accept( Object node )
		{
		Object v = ((Tree) node).getValue();
		return (value == null) ? (v == null) : value.equals( v );
		}
	
	}

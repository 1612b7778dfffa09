package app;

import com.ixledex.util.IConverter;
import com.ixledex.util.Tree;

/**
 * Converts a tree node into its value.
 */
public final class TreeValue implements IConverter
	{
	
	public Object convert( Object node )
		{
		return ((Tree) node).getValue();
		}
	
	}

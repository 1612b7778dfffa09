package internal;

import com.ixledex.util.IConverter;
import com.ixledex.util.Tree;

/**
 * Converts a tree node into a new node holding its converted value.
 */
public final class TreeValueConverter implements IConverter
	{
	
	private final IConverter convert;
	
	public TreeValueConverter( IConverter convert )
		{
		this.convert = convert;
		}
	
	public Object convert( Object value )
		{
		return new Tree( convert.convert( ((Tree) value).getValue() ) );
		}
	
	}

package internal;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * The values of a {@link SoftHashMap} that are still held. The collection is a view: it follows
 * the map.
 */
public final class SoftValueCollection extends AbstractCollection
	{
	
	private final SoftHashMap map;
	
	public SoftValueCollection( SoftHashMap map )
		{
		this.map = map;
		}
	
	public Iterator iterator()
		{
		return map.iterator();
		}
	
	public boolean contains( Object value )
		{
		return map.containsValue( value );
		}
	
	/**
	 * The number of entries in the map, collected values not yet purged included.
	 */
	public int size()
		{
		return map.size();
		}
	
	}

package internal;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The entries of a {@link SoftHashMap} whose values are still held, each with its value itself
 * rather than its reference. The set is a view: it follows the map. Entries can't be changed
 * through it.
 */
public final class SoftEntrySet extends AbstractSet
	{
	
	private final SoftHashMap map;
	
	public SoftEntrySet( SoftHashMap map )
		{
		this.map = map;
		}
	
	public Iterator iterator()
		{
		final SoftMapIterator it = new SoftMapIterator( map );
		return new Iterator()
			{
			public boolean hasNext()
				{
				return it.hasNext();
				}
			
			public Object next()
				{
				return it.nextEntry();
				}
			};
		}
	
	public boolean contains( Object o )
		{
		if ( !(o instanceof Map.Entry) )
			return false;
		Map.Entry e = (Map.Entry) o;
		Object v = map.get( e.getKey() );
		return v != null && v.equals( e.getValue() );
		}
	
	/**
	 * The number of entries in the map, collected values not yet purged included.
	 */
	public int size()
		{
		return map.size();
		}
	
	}

package internal;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * The keys of a {@link SoftHashMap} whose values are still held. The set is a view: it follows
 * the map, and removing a key removes its entry.
 */
public final class SoftKeySet extends AbstractSet
	{
	
	private final SoftHashMap map;
	
	public SoftKeySet( SoftHashMap map )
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
				return it.nextEntry().getKey();
				}
			};
		}
	
	public boolean contains( Object key )
		{
		return map.get( key ) != null;
		}
	
	public boolean remove( Object key )
		{
		return map.remove( key ) != null;
		}
	
	/**
	 * The number of entries in the map, collected values not yet purged included.
	 */
	public int size()
		{
		return map.size();
		}
	
	}

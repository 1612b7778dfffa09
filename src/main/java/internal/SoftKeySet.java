package internal;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractSet;
import java.util.HashMap;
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
		// Walks a copy of the backing map, so removing through the iterator can't break the walk.
		final SoftMapIterator it = new SoftMapIterator( new SoftHashMap( new HashMap( SoftHashMap.backingMap( map ) ) ) );
		return new Iterator()
			{
			private Object last;
			private boolean canRemove;
			
			public boolean hasNext()
				{
				return it.hasNext();
				}
			
			public Object next()
				{
				last = it.nextEntry().getKey();
				canRemove = true;
				return last;
				}
			
			public void remove()
				{
				if( !canRemove )
					throw new IllegalStateException();
				canRemove = false;
				map.remove( last );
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

package internal;

import com.ixledex.util.SoftHashMap;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterates the values of a {@link SoftHashMap} that are still held, skipping the collected ones.
 */
public final class SoftMapIterator implements Iterator
	{
	
	private final Iterator entries;
	private Object nextKey;
	private Object nextValue;
	
	public SoftMapIterator( SoftHashMap map )
		{
		this.entries = SoftHashMap.backingMap( map ).entrySet().iterator();
		advance();
		}
	
	/**
	 * Moves to the next entry whose value has not been collected. The value is then held strongly
	 * until it is returned, so it can't be collected in between.
	 */
	private void advance()
		{
		nextValue = null;
		while ( nextValue == null && entries.hasNext() )
			{
			Map.Entry e = (Map.Entry) entries.next();
			nextKey = e.getKey();
			nextValue = ((SoftHashMap.SoftRef) e.getValue()).get();
			}
		}
	
	/**
	 * The next key and its value, as the entry sets hand them out.
	 */
	Map.Entry nextEntry()
		{
		if ( nextValue == null )
			throw new NoSuchElementException();
		Map.Entry e = new AbstractMap.SimpleImmutableEntry( nextKey, nextValue );
		advance();
		return e;
		}
	
	public boolean hasNext()
		{
		return nextValue != null;
		}
	
	public Object next()
		{
		return nextEntry().getValue();
		}
	
	}

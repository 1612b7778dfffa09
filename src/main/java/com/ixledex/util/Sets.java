package com.ixledex.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Construction of sets.
 */
public final class Sets extends AbstractSet
	{
	
	/**
	 * A single shared marker value. Map values are never null, so comparing the value that remove
	 * returns with PRESENT tells whether the key was there.
	 */
	private static final Object PRESENT = new Object();
	private final Map map;
	
	private Sets( Map m )
		{
		this.map = m;
		}
	
	/**
	 * Returns a concurrent set.
	 *
	 * @return 
	 */
	public static final Set concurrent()
		{
		// ConcurrentHashMap rejects null, so this set throws NullPointerException for null
		// elements.
		return new Sets( new ConcurrentHashMap() );
		}
	
	/**
	 * Returns a weak reference set.
	 *
	 * @return 
	 */
	public static final Set weak()
		{
		// Elements drop out once nothing else strongly references them, so size can shrink without
		// remove being called.
		return new Sets( new WeakHashMap() );
		}
	
	public final boolean add( Object e )
		{
		// put returns null only for a new key, so the result is true only for new elements.
		return map.put( e, PRESENT ) == null;
		}
	
	public final void clear()
		{
		map.clear();
		}
	
	/**
	 * Returns true if this set contains the specified element.
	 *
	 * @return 
	 */
	public final boolean contains( Object o )
		{
		return map.containsKey( o );
		}
	
	public final boolean isEmpty()
		{
		return map.isEmpty();
		}
	
	/**
	 * Returns an iterator over the elements in this set.
	 *
	 * @return 
	 */
	public final Iterator iterator()
		{
		return map.keySet().iterator();
		}
	
	public final boolean remove( Object o )
		{
		return (map.remove( o ) == PRESENT);
		}
	
	/**
	 * Returns the number of elements in this set (its cardinality).
	 *
	 * @return 
	 */
	public final int size()
		{
		return map.size();
		}
	
	}

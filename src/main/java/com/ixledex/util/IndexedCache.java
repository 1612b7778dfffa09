package com.ixledex.util;

import java.util.Arrays;

/**
 * Specifies a fast access cache for a special amount of values.
 */
public final class IndexedCache
	{
	
	/**
	 * Fixed size: indexes outside 0 to size - 1 throw ArrayIndexOutOfBoundsException.
	 */
	private final Object[] elements;
	
	public IndexedCache( int size )
		{
		elements = new Object[size];
		}
	
	/**
	* Clears this cache.
	*/
	public final void clear()
		{
		Arrays.fill( elements, null );
		}
	
	public final Object get( int i )
		{
		return elements[i];
		}
	
	public final Object set( int i, Object o )
		{
		// Returns the stored object so that a call can be chained.
		return elements[i] = o;
		}
	
	public final Object[] view()
		{
		// The live array, not a copy; writes into it change the cache.
		return elements;
		}
	
	}

/*
 * Static factories that return lazy Iterable views: two sources joined end to end, an empty
 * sequence, and element-wise conversion through an IConverter. Nothing is copied; values are read,
 * and converted, only as next() is called. Each iterator() call on a view asks its sources for
 * fresh iterators, so a view can be walked again as often as its sources allow.
 */
package com.ixledex.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
* Provides helpers for iterables.
*/
public final class Iterables
	{
	
	/**
	 * Only static helpers; no instances.
	 */
	private Iterables()
		{
		}
	
	/**
	* Concatenates two iterables.
	*/
	public static final Iterable concat( Iterable a, Iterable b )
		{
		return new ConcatIterable( a, b );
		}
	
	/**
	* Returns an empty iterable.
	*/
	public static final Iterable empty()
		{
		return new EmptyIterable();
		}
	
	/**
	* Takes an existing sequence and transforms its values.
	*/
	public static final Iterable map( Iterable it, IConverter convert )
		{
		return new MapIterable( it, convert );
		}
	
	static final class ConcatIterable implements Iterable
		{
		
		private final Iterable first;
		private final Iterable second;
		
		public ConcatIterable( Iterable a, Iterable b )
			{
			this.first = a;
			this.second = b;
			}
		
		@Override
		public final Iterator iterator()
			{
			// Both source iterators are created up front, even if the first is never exhausted.
			return new ConcatIterator( first.iterator(), second.iterator() );
			}
		
		}
	
	static final class ConcatIterator implements Iterator
		{
		
		private final Iterator first;
		private final Iterator second;
		
		/**
		 * The source that delivered the last element, so remove reaches the right one; null until
		 * the first next().
		 */
		private Iterator current;
		
		public ConcatIterator( Iterator a, Iterator b )
			{
			this.first = a;
			this.second = b;
			}
		
		@Override
		public final boolean hasNext()
			{
			return first.hasNext() || second.hasNext();
			}
		
		@Override
		public final Object next()
			{
			Object o;
			// The first source is drained completely before the second; when both are done,
			// second.next() throws.
			if ( first.hasNext() )
				{
				current = first;
				o = first.next();
				}
			else
				{
				current = second;
				o = second.next();
				}
			return o;
			}
		
		@Override
		public final void remove()
			{
			// remove before any next() has no target and is rejected.
			if ( current == null )
				{
				throw new IllegalStateException();
				}
			
			current.remove();
			}
		
		}
	
	/**
	 * Has no state, so the same object serves as its own iterator.
	 */
	static final class EmptyIterable implements Iterable, Iterator
		{
		
		@Override
		public final boolean hasNext()
			{
			return false;
			}
		
		@Override
		public final Iterator iterator()
			{
			return this;
			}
		
		@Override
		public final Object next()
			{
			throw new NoSuchElementException();
			}
		
		@Override
		public final void remove()
			{
			throw new UnsupportedOperationException();
			}
		
		}
	
	static final class MapIterable implements Iterable
		{
		
		private final Iterable source;
		private final IConverter converter;
		
		public MapIterable( Iterable it, IConverter conv )
			{
			this.source = it;
			this.converter = conv;
			}
		
		@Override
		public final Iterator iterator()
			{
			return new MapIterator( source.iterator(), converter );
			}
		
		}
	
	static final class MapIterator implements Iterator
		{
		
		private final Iterator source;
		private final IConverter converter;
		
		public MapIterator( Iterator it, IConverter conv )
			{
			this.source = it;
			this.converter = conv;
			}
		
		@Override
		public final boolean hasNext()
			{
			return this.source.hasNext();
			}
		
		@Override
		public final Object next()
			{
			// The converter runs on every next(), so walking the view twice converts each value
			// twice.
			return this.converter.convert( this.source.next() );
			}
		
		@Override
		public final void remove()
			{
			throw new UnsupportedOperationException();
			}
		
		}
	
	}

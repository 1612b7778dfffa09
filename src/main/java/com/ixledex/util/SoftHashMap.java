package com.ixledex.util;

import com.ixledex.io.log.Log;

import internal.SoftEntrySet;
import internal.SoftKeySet;
import internal.SoftMapIterator;
import internal.SoftValueCollection;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* A map whose values are held by soft references.
* <p>
* Entries whose values have been collected by the GC are purged from the
* backing map on access.
* </p>
*/
public class SoftHashMap implements Iterable, Map
	{
	
	/**
	 * Carries the key so that a reference taken from the queue can find its entry in the backing
	 * map.
	 */
	public static final class SoftRef extends SoftReference
		{
		
		protected final Object key;
		
		protected SoftRef( Object key, Object value )
			{
			this( key, value, null );
			}
		
		protected SoftRef( Object key, Object value, ReferenceQueue rq )
			{
			// Only the value is softly held; the key is held strongly.
			super( value, rq );
			this.key = key;
			}
		
		}
	
	private final Map map;
	private final ReferenceQueue queue;
	
	public SoftHashMap()
		{
		this( new HashMap() );
		}
	
	/**
	 * The given map is used as is, not copied. It must hold only SoftRef values, because the reads
	 * cast each value to SoftRef.
	 */
	public SoftHashMap( Map backing )
		{
		this.map = backing;
		this.queue = new ReferenceQueue();
		}
	
	/**
	 * Gets the value for this reference.
	 *
	 * @param ref 
	 * @return 
	 */
	private static Object unwrap( SoftRef ref )
		{
		return (ref != null) ? ref.get() : null;
		}
	
	/**
	 * Returns the backing map.
	 *
	 * @param s 
	 * @return 
	 */
	public static Map backingMap( SoftHashMap s )
		{
		return s.map;
		}
	
	/**
	 * Removes the entries whose values have been collected.
	 */
	private final void purgeStaleEntries()
		{
		SoftRef ref;
		// poll does not block; this drains only what the collector has queued so far.
		while ( (ref =(SoftRef) this.queue.poll()) != null )
			{
			this.map.remove( ref.key );
			Log.printf( "Purge: %s\n", ref.key );
			}
		}
	
	/**
	 * @see java.util.Map
	 */
	public final synchronized void clear()
		{
		// Draining after clear drops references queued for entries that are already gone.
		this.map.clear();
		purgeStaleEntries();
		}
	
	public final synchronized boolean containsKey( Object key )
		{
		purgeStaleEntries();
		return this.map.containsKey( key );
		}
	
	/**
	 * @see java.util.Map
	 */
	public final synchronized boolean containsValue( Object value )
		{
		purgeStaleEntries();
		// the references do not compare by their values, so compare the referents
		for ( Object ref : this.map.values() )
			{
			Object v = unwrap( (SoftRef) ref );
			// Collected values read as null, so containsValue(null) also matches entries that are
			// collected but not yet purged.
			if ( (value == null) ? (v == null) : value.equals( v ) )
				{
				return true;
				}
			}
		return false;
		}
	
	/**
	 * @see java.util.Map
	 */
	public Set entrySet()
		{
		return new SoftEntrySet( this );
		}
	
	public final synchronized Object get( Object key )
		{
		purgeStaleEntries();
		// null means either no entry or a value that was already collected.
		return unwrap( (SoftRef) this.map.get( key ) );
		}
	
	/**
	 * @see java.util.Map
	 * @return 
	 */
	public final synchronized boolean isEmpty()
		{
		purgeStaleEntries();
		return this.map.isEmpty();
		}
	
	public final Iterator iterator()
		{
		purgeStaleEntries();
		return new SoftMapIterator( this );
		}
	
	/**
	 * @see java.util.Map
	 */
	public Set keySet()
		{
		return new SoftKeySet( this );
		}
	
	/**
	 * @see java.util.Map
	 */
	public final synchronized Object put( Object key, Object value )
		{
		purgeStaleEntries();
		// Each new SoftRef is registered with the queue so its entry is purged once the value is
		// collected. The old value comes back, or null if absent or collected.
		return unwrap( (SoftRef) this.map.put(
				key, new SoftRef( key, value, this.queue ) ) );
		}
	
	public final void putAll( Map m )
		{
		for ( Iterator i = m.entrySet().iterator(); i.hasNext(); )
			{
			Map.Entry e = (Map.Entry) i.next();
			// Each entry goes through put, so each value gets its own SoftRef.
			put( e.getKey(), e.getValue() );
			}
		}
	
	public final synchronized Object remove( Object key )
		{
		purgeStaleEntries();
		return unwrap( (SoftRef) this.map.remove( key ) );
		}
	
	public final synchronized int size()
		{
		purgeStaleEntries();
		return this.map.size();
		}
	
	public Collection values()
		{
		return new SoftValueCollection( this );
		}
	
	}

/*
 * Checks SoftHashMap's views and what happens when a softly held value is cleared. Views skip the
 * cleared entry, and it is later gone from the backing map too.
 */
package com.ixledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Map;

import org.junit.Test;

public class SoftHashMapTest
	{
	
	@Test
	public void holdsValuesAndListsThem()
		{
		final SoftHashMap map = new SoftHashMap();
		map.put( "a", "1" );
		map.put( "b", "2" );
		assertEquals( "1", map.get( "a" ) );
		assertEquals( 2, map.values().size() );
		assertTrue( map.keySet().contains( "b" ) );
		// Any entry will do; its value must equal a lookup by its key.
		final Map.Entry e = (Map.Entry) map.entrySet().iterator().next();
		assertEquals( map.get( e.getKey() ), e.getValue() );
		// Removing through the key-set view removes the entry from the map.
		assertTrue( map.keySet().remove( "b" ) );
		assertEquals( 1, map.size() );
		}
	
	@Test
	public void clearedValueIsSkippedThenPurged()
		{
		final SoftHashMap map = new SoftHashMap();
		map.put( "kept", "1" );
		map.put( "gone", "2" );
		// what the collector does to a softly held value under memory pressure
		final SoftHashMap.SoftRef ref = (SoftHashMap.SoftRef) SoftHashMap.backingMap( map ).get( "gone" );
		ref.clear();
		// Enqueuing after clearing matches what the collector does, so the map can find the
		// cleared entry.
		ref.enqueue();
		for ( Object v : (Collection) map.values() )
			assertEquals( "1", v );
		assertFalse( map.keySet().contains( "gone" ) );
		assertNull( map.get( "gone" ) );
		// After the reads above, the backing map no longer holds the cleared key, and size counts
		// only "kept".
		assertFalse( SoftHashMap.backingMap( map ).containsKey( "gone" ) );
		assertEquals( 1, map.size() );
		}
	
	}

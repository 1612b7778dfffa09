/*
 * Checks that the set from Sets.concurrent reports Set results: add is true only for an absent
 * element, and remove only for a present one.
 */
package com.ixledex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class SetsTest
	{
	
	@Test
	public void concurrentSetAddsOnceAndRemoves()
		{
		final Set set = Sets.concurrent();
		assertTrue( set.add( "a" ) );
		assertFalse( set.add( "a" ) );
		assertTrue( set.contains( "a" ) );
		assertTrue( set.remove( "a" ) );
		assertFalse( set.remove( "a" ) );
		assertTrue( set.isEmpty() );
		}
	
	}

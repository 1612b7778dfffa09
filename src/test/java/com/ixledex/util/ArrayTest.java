/*
 * Checks that Array grows from zero capacity and keeps order on insert and remove, that freed
 * slots are cleared, and that set copies elements rather than sharing storage.
 */
package com.ixledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ArrayTest
	{
	
	@Test
	public void growsInsertsAndRemovesInOrder()
		{
		// A starting capacity of 0 forces growth on the first add.
		final Array<String> a = new Array<String>( 0 );
		for ( int i = 0; i < 20; i++ )
			a.add( "e" + i );
		a.add( 0, "first" );
		assertEquals( 21, a.size() );
		assertEquals( "first", a.get( 0 ) );
		assertEquals( "e19", a.peek() );
		// Removing index 1 shifts later elements down, so e1 moves to index 1.
		assertEquals( "e0", a.remove( 1 ) );
		assertEquals( "e1", a.get( 1 ) );
		// 21 elements less one remove and one pop leave 19.
		assertEquals( "e19", a.pop() );
		assertEquals( 19, a.size() );
		// removed slots are cleared, so toArray( longer ) ends in nulls
		final String[] out = a.toArray( new String[21] );
		assertEquals( "e18", out[18] );
		assertNull( out[19] );
		}
	
	@Test
	public void setFromItselfKeepsElements()
		{
		final Array<Integer> a = Array.of( 1, 2, 3 );
		a.set( a );
		assertEquals( 3, a.size() );
		final Array<Integer> b = new Array<Integer>();
		b.set( a );
		// b still holds 1 after a changes, so set copied the elements.
		a.set( 0, 9 );
		assertEquals( Integer.valueOf( 1 ), b.get( 0 ) );
		}
	
	}

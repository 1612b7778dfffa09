/*
 * Checks Tree and Trees on the tree root(a(c, d), b). Covered are search by value, parent lookup,
 * leaves and all values in pre-order, mapping values into a tree of the same shape, visits that
 * prune children, and moving subtrees with reconnect.
 */
package com.ixledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TreesTest
	{
	
	/** root(a(c, d), b) */
	private static Tree sample()
		{
		final Tree root = new Tree( "root" );
		// connect returns the existing child with that value, so the second call reaches the same
		// a; the listings below show only one a.
		root.connect( "a" ).connect( "c" );
		root.connect( "a" ).connect( "d" );
		root.connect( "b" );
		return root;
		}
	
	/**
	 * Copies any Iterable into a list so it can be compared with List.of.
	 */
	private static List<Object> values( Iterable it )
		{
		final List<Object> list = new ArrayList<Object>();
		for ( Object o : it )
			list.add( o );
		return list;
		}
	
	@Test
	public void findsValuesParentsAndLeafs()
		{
		final Tree root = sample();
		final Tree d = Trees.findValue( root, "d" );
		assertEquals( "d", d.getValue() );
		assertEquals( "a", root.findParent( d ).getValue() );
		assertNull( Trees.findValue( root, "x" ) );
		// Leaves come in pre-order, c, d, b; Iterables.map turns each node into its value.
		assertEquals( List.of( "c", "d", "b" ), values( Iterables.map( Trees.leafs( root ), new IConverter()
			{
			public Object convert( Object node )
				{
				return ((Tree) node).getValue();
				}
			} ) ) );
		assertEquals( List.of( "root", "a", "c", "d", "b" ), values( Trees.listValues( root ) ) );
		}
	
	@Test
	public void mapsAndVisitsInPreOrder()
		{
		final Tree upper = sample().map( new IConverter()
			{
			public Object convert( Object value )
				{
				return ((String) value).toUpperCase();
				}
			} );
		assertEquals( List.of( "ROOT", "A", "C", "D", "B" ), values( Trees.listValues( upper ) ) );
		final List<Object> seen = new ArrayList<Object>();
		// returning false skips the children of "A"
		Trees.visit( upper, new IVisitor()
			{
			public boolean visit( Object node )
				{
				seen.add( ((Tree) node).getValue() );
				// Returning false for A skips C and D, but B is still visited.
				return !"A".equals( ((Tree) node).getValue() );
				}
			} );
		assertEquals( List.of( "ROOT", "A", "B" ), seen );
		}
	
	@Test
	public void reconnectMovesSubtreeButNotUnderItself()
		{
		final Tree root = sample();
		// reconnect("b", "a") moves a and its children under b.
		assertTrue( root.reconnect( "b", "a" ) );
		final Tree b = Trees.findValue( root, "b" );
		assertSame( b, root.findParent( Trees.findValue( root, "a" ) ) );
		// c now lies under a, which lies under b, so putting b under c would place b below itself;
		// reconnect refuses.
		assertFalse( root.reconnect( "c", "b" ) );
		}
	
	}

/*
 * Tree node contract: append children, read one by index, count them.
 */
package com.ixledex.util;

/**
 * A tree infrastructure.
 */
public interface ITree
   {
   
   void addChild( Object o );
   
   Object getChild( int i );
   
   int getNumChilds();
   
   }

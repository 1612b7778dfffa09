package com.ixledex.util;

import internal.ParentFilter;
import internal.TreeValueConverter;

/**
 * A tree.
 */
public class Tree implements ITree
   {
   
   /**
    * Every child must be a Tree, because getChild and connect cast them.
    */
   private final Array children;
   private final Object value;
   
   public Tree( Object value )
      {
      this.children = new Array( 1 );
      this.value = value;
      }
   
   /**
    * Returns the children.
    */
   public static Array childrenOf( Tree t )
      {
      // The live list, not a copy; changes to it change this node.
      return t.children;
      }
   
   /**
    * Adds as the last child.
    */
   public final void addChild( Tree t )
      {
      addChild( t, children.size() );
      }
   
   public final void addChild( Tree node, int index )
      {
      // index must be between 0 and the child count, or ArrayIndexOutOfBoundsException is thrown.
      children.add( index, node );
      }
   
   public void addChild( Object node )
      {
      // A non-Tree argument throws ClassCastException.
      addChild( (Tree) node );
      }
   
   /**
    * Returns the child holding the value, adding a new one if there is none.
    */
   public final Tree connect( Object o )
      {
      Tree t;
      for ( int i = 0; i < children.size(); i++ )
         {
         t = (Tree) children.get( i );
         // Values match by identity, not equals, and only direct children are searched.
         if ( t.value == o )
            {
            return t;
            }
         }
      t = new Tree( o );
      addChild( t );
      return t;
      }
   
   /**
    * Checks whether this node contains a node in it.
    */
   public final boolean contains( Tree t )
      {
      return (findParent( t ) != null);
      }
   
   /** Finds the first parent of a child node. */
   public final Tree findParent( Tree t )
      {
      return (Tree) Trees.find( this, new ParentFilter( t ) );
      }
   
   /**
    * Returns the value. Same as getValue().
    */
   public final Object get()
      {
      return value;
      }
   
   /**
    * Returns a child at an index.
    */
   public final Tree getChild( int index )
      {
      return (Tree) children.get( index );
      }
   
   /**
    * Returns the children.
    */
   public final Array getChilds()
      {
      return children;
      }
   
   public final int getNumChilds()
      {
      return children.size();
      }
   
   /**
    * Returns the path from the given tree down to this node, or null if this node is not below it.
    */
   public final Array getPathTo( Tree target )
      {
      // Walks up from this node by asking target for each node's parent. Example: for A over B
      // over C, C.getPathTo(A) gives [A, B, C], and X.getPathTo(X) gives [X].
      Tree cur = this;
      Array path = new Array();
      path.add( this );
      Tree parent;
      for ( ; cur != target; cur = parent )
         {
         parent = target.findParent( cur );
         if ( parent == null )
            {
            break;
            }
         // Inserting at 0 keeps the path ordered from target down to this node.
         path.add( 0, parent );
         }
      
      return (cur != target) ? null : path;
      }
   
   /**
    * Returns the value.
    */
   public final Object getValue()
      {
      return value;
      }
   
   public final boolean isEmpty()
      {
      return children.isEmpty();
      }
   
   /**
    * Maps the tree with a conversion.
    */
   public final Tree map( IConverter convert )
      {
      return (Tree) Trees.map( this, new TreeValueConverter( convert ) );
      }
   
   public final boolean reconnect( Object from, Object to )
      {
      boolean success = false;
      Tree searchFrom = Trees.findValue( this, from ),
            searchTo = Trees.findValue( this, to );
      if ( searchFrom != null && searchTo != null && searchFrom != searchTo )
         {
         // Moving a node below its own descendant would cut that subtree off into a cycle, so this
         // is refused.
         if ( !searchTo.contains( searchFrom ) )
            {
            // A node without a parent under this tree, such as this node itself, cannot be moved,
            // and success stays false.
            if ( removeNode( searchTo ) != null )
               {
               success = true;
               searchFrom.addChild( searchTo );
               }
            }
         }
      
      return success;
      }
   
   /**
    * Removes the child at an index.
    */
   public final Tree remove( int index )
      {
      return (Tree) children.remove( index );
      }
   
   /**
    * Removes all children.
    */
   public final void removeChilds()
      {
      children.clear();
      }
   
   /**
    * Removes a node child directly.
    */
   public final Tree removeNode( Tree t )
      {
      Tree parent = findParent( t );
      if ( parent != null )
         {
         // Tree does not override equals, so this removes t itself.
         parent.children.remove( t );
         }
      
      return parent;
      }
   
   public final String toString()
      {
      // A null value prints as "null" instead of throwing.
      return (value != null) ? value.toString() : "null";
      }
   
   }

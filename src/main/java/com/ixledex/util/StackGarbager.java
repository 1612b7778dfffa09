package com.ixledex.util;

import com.ixledex.io.log.Log;

/**
 * A stack garbager for objects.
 *
 */
public class StackGarbager
   {
   
   /**
    * stack and freeList are independent: push and pop never touch freed objects, and alloc never
    * touches the stack.
    */
   private final Class type;
   private final Array stack;
   private final Array freeList;
   
   public StackGarbager( Class elementType )
      {
      this.type = elementType;
      this.stack = new Array();
      this.freeList = new Array();
      }
   
   /**
    * Allocates a new object, reusing a freed one if available.
    *
    * @return 
    */
   public final Object alloc()
      {
      Object obj;
      if ( freeList.isEmpty() )
         {
         // With no type, alloc returns null when nothing has been freed.
         if ( type != null )
            {
            try
               {
               // Needs an accessible no-argument constructor; the new object is returned directly
               // and is not recorded anywhere.
               return type.newInstance();
               }
            catch ( Throwable t )
               {
               // On failure the error is logged and alloc returns null.
               Log.printStack( t );
               }
            }
         
         obj = null;
         }
      else
         {
         // Reuses the most recently freed object, unchanged from when it was freed.
         obj = freeList.removeLast();
         }
      
      return obj;
      }
   
   /**
    * Frees an object.
    *
    * @param o 
    */
   public final void free( Object o )
      {
      if ( o != null )
         {
         // Nothing prevents adding the same object twice, and then alloc hands it out twice.
         freeList.add( o );
         }
      }
   
   /**
    * Checks whether the stack is empty.
    *
    * @return 
    */
   public final boolean isEmpty()
      {
      return stack.isEmpty();
      }
   
   /**
    * Peeks at the last object.
    *
    * @return 
    */
   public final Object peek()
      {
      // On an empty stack this reads index -1 and throws ArrayIndexOutOfBoundsException; set
      // behaves the same way.
      return peek( size() - 1 );
      }
   
   /**
    * Peeks at an object.
    *
    * @param idx 
    * @return 
    */
   public final Object peek( int idx )
      {
      return stack.get( idx );
      }
   
   /**
    * Pops a value from stack.
    *
    * @return 
    */
   public final Object pop()
      {
      return stack.removeLast();
      }
   
   /**
    * Pushes a value in the stack.
    *
    * @param o 
    */
   public final void push( Object o )
      {
      stack.add( o );
      }
   
   /**
    * Sets a value in the stack.
    *
    * @param o 
    */
   public final void set( Object o )
      {
      stack.set( size() - 1, o );
      }
   
   /**
    * Returns the number of elements in the stack.
    *
    * @return 
    */
   public final int size()
      {
      return stack.size();
      }
   
   }

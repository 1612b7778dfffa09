/*
 * A growable list kept in an Object array plus a live count, usable as a random-access List and as
 * a stack whose push, pop and peek work on the last element. Each adding method calls
 * ensureCapacity before writing, and it grows by capacityIncrement, or doubles when that is 0.
 * clear, remove and setSize null out the slots they drop. of and fastAccess share the backing
 * array with callers, so writes through either side show up in the other.
 */
package com.ixledex.util;

import com.ixledex.math.MathFunc;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.RandomAccess;

@SuppressWarnings("unchecked")
public final class Array<T> extends AbstractList<T> implements Cloneable, RandomAccess
   {
   
   /**
    * Backing storage whose length is the capacity; only indices below count are elements.
    */
   private Object[] elements;
   /**
    * Growth step used by ensureCapacity; 0 selects doubling.
    */
   private int capacityIncrement;
   
   // the number of elements in the array
	private int count;
   
    public Array()
      {
      // Default capacity 10 with doubling growth.
      this(10);
      }
   
   public Array( int startSize )
      {
      this( startSize, 0 );
      }
   
   /**
    * @param startSize the initial capacity
    * @param incSize the growth step, or 0 to double the capacity
    */
   public Array( int startSize, int incSize )
      {
      // A startSize of 0 gives an empty array; the first add then grows to exactly the needed
      // size, since max(0 + 0, 1) is 1.
      elements = new Object[startSize];
      capacityIncrement = incSize;
      count = 0;
      }
   
   /**
    * Returns the index of the object.
    */
   private final int indexOfElement( Object obj )
      {
      int i;
      // null is searched by identity because equals cannot be called on a null argument.
      if ( obj == null )
         {
         for (i = 0; i < count; i++)
            {
            if ( elements[i] == null )
               {
               return i;
               }
            }
         }
      else
         {
         // The argument's equals decides the match, and the first matching index wins.
         for (i = 0; i < count; i++)
            {
            if ( obj.equals( elements[i] ) )
               {
               return i;
               }
            }
         }
      return -1;
      }
   
   /**
    * Grows the internal data array once minCapacity reaches its length.
    */
   private final void ensureCapacity( int minCapacity )
      {
      int oldCapacity = elements.length;
      // Grows even when minCapacity equals the length. For example, with capacity 10 and count 9,
      // an add asks for 10 and the array is already reallocated.
      if ( minCapacity >= oldCapacity )
         {
         Object[] oldData = elements;
         // Example: length 10 with increment 0 gives max(20, minCapacity); with increment 5 it
         // gives max(15, minCapacity). An addAll of 30 into 10 elements jumps straight to 40.
         int newCapacity = (capacityIncrement == 0) ?
               oldCapacity : capacityIncrement;
         elements = new Object[MathFunc.max( oldCapacity + newCapacity,
                  minCapacity )];
         // Only the first count entries are copied; the rest of the new array stays null.
         System.arraycopy( oldData, 0, elements, 0, count );
         }
      }
   
   /**
    * Maps the elements.
    */
   public static <T> Array<T> map( Iterable it, IConverter conv )
      {
      Array<T> arr = new Array<T>();
      // Values come lazily from Iterables.map, so conv runs once per source element as each is
      // appended.
      arr.addElements( Iterables.map( it, conv ) );
      return arr;
      }
   
   /**
    * Wraps the given array without copying it.
    */
	@SafeVarargs
	public static <T> Array<T> of( T... start )
		{
		Array<T> a = new Array<T>();
		// The varargs array is used as storage, so count equals its length and the next add must
		// reallocate.
		a.elements = start;
		a.count = a.elements.length;
		return a;
		}
   
   public final void add( int index, T elem )
      {      
      // index == count is allowed and appends.
      if ( index < 0 || index > count )
         throw new ArrayIndexOutOfBoundsException( index );
      
      ensureCapacity( count + 1 );
      // Shifts the tail right by one; when index == count the copy length is 0.
      System.arraycopy( elements, index, elements, index + 1, count - index );
      elements[index] = elem;
      count++;
      }
   
   public final boolean add( T o )
      {      
      ensureCapacity( count + 1 );
      elements[count++] = o;
      return true;
      }
   
   public final void addAll( Array<? extends T> a )
      {
      int o = a.count;
      ensureCapacity( count + o );
      System.arraycopy( a.elements, 0, elements, count, o );
      count += o;
      }
   
   public final boolean addAll( int index, Collection<? extends T> c )
      {
      if ( index < 0 || index > count )
         throw new ArrayIndexOutOfBoundsException( index );
      
      // Takes a snapshot first; the existing tail is then shifted by numNew before the new values
      // are copied into the gap.
      Object a[] = c.toArray();
      int numNew = a.length;
      ensureCapacity( count + numNew );
      int numMoved = count - index;
      if ( numMoved > 0 )
         System.arraycopy( elements, index, elements, index + numNew,
               numMoved );
      
      System.arraycopy( a, 0, elements, index, numNew );
      count += numNew;
      // Returns false only when c was empty.
      return numNew != 0;
      }
   
   public final boolean addAll( Collection<? extends T> c )
      {
      Object a[] = c.toArray();
      int numNew = a.length;
      ensureCapacity( count + numNew );
      System.arraycopy( a, 0, elements, count, numNew );
      count += numNew;
      return numNew != 0;
      }
   
   /**
    * Adds the elements.
    */
   public final void addElements( Iterable<? extends T> it )
      {
      for ( T o : it )
         add( o );
      }
   
   public final void clear()
      {
      // Nulls the used slots so dropped objects are released; capacity is kept.
      for ( int i = 0; i < count; i++ )
         elements[i] = null;
      
      count = 0;
      }
   
   public final Array<T> clone()
      {
      // The copy's capacity is exactly count; with count 0 it still works, because ensureCapacity
      // grows from a length of 0.
      Array<T> v = new Array<T>( count, capacityIncrement );
      System.arraycopy( elements, 0, v.elements, 0, count );
      v.count = count;
      return v;
      }
   
   public final boolean contains( Object elem )
      {
      return indexOfElement( elem ) >= 0;
      }
   
   /**
    * Direct access to the internal element array.
    */
   public final Object[] fastAccess()
      {
      return elements;
      }
   
   public final T get( int index )
      {      
      // Only the upper bound is checked here; a negative index fails on the Java array access
      // itself.
      if ( index >= count)
         throw new ArrayIndexOutOfBoundsException( index );
      
      return (T) elements[index];
      }
   
   public final int indexOf( Object elem )
      {
      return indexOfElement( elem );
      }
   
   public final boolean isEmpty()
      {
      return count == 0;
      }
   
   /**
    * Returns the last element.
    */
   public final T peek()
      {      
      // Throws EmptyStackException on an empty array, while pop on an empty array fails in
      // remove(-1) with an ArrayIndexOutOfBoundsException.
      if ( count == 0 )
         throw new EmptyStackException();
      
      return (T) elements[count - 1];
      }
   
   /**
    * Removes the obj at the top of this stack and returns that object as the value of the function.
    */
   public final T pop()
      {
      return removeLast();
      }
   
   /**
    * Returns o
    *
    * @param o 
    */
   public final T push( T o )
      {
      add( o );
      return o;
      }
   
   public final T remove( int index )
      {      
      if ( index >= count)
         throw new ArrayIndexOutOfBoundsException( index );
      
      T oldValue = (T) elements[index];
      // Example: with count 5 and index 1, the three elements at 2 to 4 move left by one.
      int numMoved = count - index - 1;
      if ( numMoved > 0 )
         System.arraycopy( elements, index+1, elements, index, numMoved );
      
      // Clears the vacated last slot after shrinking count.
      elements[--count] = null;
      return oldValue;
      }
   
   public final boolean remove( Object o )
      {
      // Removes only the first equal element.
      int i = indexOf( o );
      if ( i < 0 )
         return false;
      remove( i );
      return true;
      }
   
   /**
    * Removes the last value.
    */
   public final T removeLast()
      {
      return remove( count - 1 );
      }
   
   public final T set( int index, T o )
      {
      if ( index >= count)
         throw new ArrayIndexOutOfBoundsException( index );
      
      T oldValue = (T) elements[index];
      elements[index] = o;
      return oldValue;
      }
   
   /**
    * Sets the values of another array to this array.
    */
   public final void set( Array<? extends T> a )
      {      
      // Self-assignment is skipped because clear would wipe the source first.
      if ( a != this )
         {
         clear();
         ensureCapacity( a.count );
         // count is 0 after clear, so the copy starts at index 0.
         System.arraycopy( a.elements, 0, elements, count, a.count );
         count = a.count;
         }
      }
   
   /**
    * Enlarges or lessens the internal elements.
    */
   public final void setSize( int newSize )
      {
      // Growing only reserves room; slots from the old count up to newSize are exposed without
      // being written.
      if ( newSize > count )
         ensureCapacity( newSize );
      else
         {
         for ( int i = newSize; i < count; i++ )
            elements[i] = null;
         }
      
      count = newSize;
      }
   
   public final int size()
      {
      return count;
      }
   
   public final Array<T> subList( int fromIndex, int toIndex )
      {
      // Builds an independent copy of [fromIndex, toIndex), not a view, so later changes do not
      // carry over either way.
      Array<T> list = new Array<T>( toIndex - fromIndex );
      for ( int i = fromIndex; i < toIndex; i++ )
         list.add( get( i ) );
      
      return list;
      }
   
   public final Object[] toArray()
      {
      Object[] newElements = new Object[count];
      System.arraycopy( elements, 0, newElements, 0, count );
      return newElements;
      }
   
   public final <E> E[] toArray( E[] a )
      {
      // When a is too short, the result is a new array of a's runtime type.
      if ( a.length < count )
         return (E[]) Arrays.copyOf( elements, count, a.getClass() );
      
      System.arraycopy( elements, 0, a, 0, count );
      // Every slot of a past count is set to null, not just the one after the last element.
      if ( a.length > count )
         {
         for ( int i = count; i < a.length; i++ )
            a[i] = null;
         }
      
      return a;
      }
   
   }

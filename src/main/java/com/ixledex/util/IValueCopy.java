package com.ixledex.util;

/**
 * Provides value copies of objects.
 */
public interface IValueCopy extends Cloneable
   {
   
   /**
    * Interface methods are public, so this makes clone callable and typed as IValueCopy.
    */
   IValueCopy clone();
   
   IValueCopy set( IValueCopy v );
   
   }

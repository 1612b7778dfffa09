package com.ixledex.util;

/**
 * Converts objects in other views.
 */
public interface IConverter
   {
   
   /**
    * Called once per element by Iterables.map and Array.map.
    */
   Object convert( Object value );
   
   }

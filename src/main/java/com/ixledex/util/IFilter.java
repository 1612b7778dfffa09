/*
 * Yes-or-no test a caller applies to each value it checks.
 */
package com.ixledex.util;

/**
 * Filters values.
 */
public interface IFilter
   {
   
   boolean accept( Object value );
   
   }

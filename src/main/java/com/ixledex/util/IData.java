/*
 * Values that clone, copy into each other, and interpolate between endpoints.
 */
package com.ixledex.util;

import com.ixledex.math.IInterpolable;

public interface IData extends IInterpolable, IValueCopy
   {
   
   IData clone();
   
   IData interpolate( IData from, IData to, float progress );
   
   }

package com.ixledex.util;

/**
 * A visitor of values.
 */
public interface IVisitor
  {

  /**
  * Visits an object.
  *
  * @return true if visit is to be continued, otherwise false
  */
  boolean visit( Object obj );

  }

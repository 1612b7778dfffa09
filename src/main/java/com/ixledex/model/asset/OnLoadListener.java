package com.ixledex.model.asset;

/**
 * Progress values and the final value arrive through the same method.
 */
public interface OnLoadListener 
{
  /**
   * Called with the loaded or a progress value; it may be called multiple times.
   */
  void onLoad(Object pLoad);
}

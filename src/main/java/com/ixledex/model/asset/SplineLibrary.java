package com.ixledex.model.asset;

public class SplineLibrary
extends AssetLibrary
{
  public SplineLibrary()
  {
    // The no-argument form creates an unsynchronized library.
    this(false);
  }
  
  /**
   * @param pSynched - creates an initially synchronized instance
   */
  public SplineLibrary(boolean pSynched)
  {
    super(pSynched);
  }
}

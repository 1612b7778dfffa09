/*
 * AssetLibrary subtype that adds nothing; unsynchronized by default.
 */
package com.ixledex.model.asset;

public class MaterialGraphLibrary
extends AssetLibrary
{
  public MaterialGraphLibrary()
  {
    this(false);
  }
  
  public MaterialGraphLibrary(boolean pSynched)
  {
    super(pSynched);
  }
}

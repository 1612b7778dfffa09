/*
 * AssetLibrary subtype that adds nothing; unsynchronized by default.
 */
package com.ixledex.model.asset;

public class TextureLibrary
extends AssetLibrary
{
  public TextureLibrary()
  {
    this(false);
  }
  
  public TextureLibrary(boolean pSynched)
  {
    super(pSynched);
  }
}

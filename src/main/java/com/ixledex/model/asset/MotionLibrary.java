package com.ixledex.model.asset;

import com.ixledex.io.ReaderSettings;

import java.util.Map;
import java.util.Set;

/**
 * AsyncMotions keyed by ReaderSettings. Every lookup by id scans all entries linearly.
 */
public class MotionLibrary
extends AssetLibrary
{
  public MotionLibrary()
  {
    this(false);
  }
  
  /**
   * @param pSynched - true creates an initially synchronized instance
   */
  public MotionLibrary(boolean pSynched)
  {
    super(pSynched);
  }
  
  /**
   * @param pKey - the (unique) {@link ReaderSettings} to identify the model's asset
   * @param pAsyncMotion - the model's asset
   * @throws IllegalArgumentException if the model is already contained
   */
  public synchronized void add(ReaderSettings pKey, AsyncMotion pAsyncMotion)
  {
    // Duplicates are judged by id, not by key.
    if (contains(pAsyncMotion.getID()))
      throw new IllegalArgumentException();
    
    super.add(pKey, pAsyncMotion);
  }
  
  /**
   * @param pKey - the (unique) {@link ReaderSettings} to identify the model's asset
   * @param pValue - the model's asset
   * @throws IllegalArgumentException if the model is already contained
   */
  @Override
  public void add(Object pKey, Object pValue)
  {
    add((ReaderSettings)pKey, (AsyncMotion)pValue);
  }
  
  public boolean contains(String pID)
  {
    ReaderSettings key = getKey(pID);
    return (key != null) ? (contains(key)) : (false);
  }
  
  /**
   * Removes all {@link AsyncMotion}s.
   */
  public final void destroy()
  {
    final Iterable<AsyncMotion> assets = assets();
    for (AsyncMotion asyncMotion : assets)
      destroy(asyncMotion);
  }

  public final void destroy(AsyncMotion pAsyncModel)
  {
    // Only removes the entry; nothing is unloaded.
    removeValue(pAsyncModel);
  }
  
  public AsyncMotion get(String pID)
  {
    // Returns the first entry whose id matches, or null.
    for (final Map.Entry entry : (Set<Map.Entry>)entries.entrySet())
      if (((AsyncMotion)entry.getValue()).getID().equals(pID))
        return (AsyncMotion)entry.getValue();
    
    return null;
  }
  
  public ReaderSettings getKey(String pID)
  {
    for (final Map.Entry entry : (Set<Map.Entry>)entries.entrySet())
      if (((AsyncMotion)entry.getValue()).getID().equals(pID))
        return (ReaderSettings)entry.getKey();
    
    return null;
  }
  
  public final void onContextLost()
  {
    
  }
  
  /**
   * Removes the model's asset.
   * 
   * @param pID - the {@link AsyncMotion#getID() id} of the asset to remove
   * @return the removed model's asset value
   */
  public AsyncMotion remove(String pID)
  {
    ReaderSettings key = getKey(pID);
    // An unknown id yields null without touching the library.
    return (key == null) ? (null) : (AsyncMotion)remove(key);
  }
}

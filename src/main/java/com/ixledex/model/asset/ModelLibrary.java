package com.ixledex.model.asset;

import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGL;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * AsyncModels keyed by ModelReaderSettings. Every lookup by id scans all entries linearly.
 */
public class ModelLibrary
extends AssetLibrary
{
  public ModelLibrary()
  {
    this(false);
  }
  
  /**
   * @param pSynched - true creates an initially synchronized instance
   */
  public ModelLibrary(boolean pSynched)
  {
    super(pSynched);
  }
  
  public ModelLibrary(boolean pImmutableKeys, boolean pImmutableValues)
  {
    super(pImmutableKeys, pImmutableValues);
  }
  
  /**
   * Destroys the loaded {@link AsyncModel}s, only those with {@link AsyncModel#getRefCount() refCount} <= 0 if the refCount is checked,
   * and optionally removes them.
   * 
   * @return the number of destroyed models whose refCount > 0
   */
  private final int destroyModels(IGL pGL, boolean pCheckRefCount, boolean pRemove)
  {
    int i = 0;
    for (Iterator<AsyncModel> it = assets().iterator(); it.hasNext();)
    {
      final AsyncModel asyncModel = it.next();
      // MIN_VALUE lets every model pass the test below when counts are not checked.
      int refCount = pCheckRefCount ? asyncModel.getRefCount() : Integer.MIN_VALUE;
      if (refCount <= 0)
      {
        // When pRemove is false (unload), the handle stays in the library and only its loaded
        // Model is destroyed.
        if (pRemove)
          it.remove();
        
        destroyModel(pGL, asyncModel);
        
        // Re-read after destroy. With counts checked, only models at or below zero were destroyed,
        // so the result is mostly nonzero for the unchecked passes.
        refCount = asyncModel.getRefCount();
        if (refCount > 0)
        {
          Log.printf("%s destroy with refCount: %d\n", asyncModel.getID(), refCount);
          ++i;
        }
      }
    }
    return i;
  }
  
  private static void destroyModel(IGL pGL, AsyncModel pAsyncModel)
  {
    // A model that has not loaded yet has nothing to destroy.
    Model model = (Model)pAsyncModel.getIfLoaded();
    if (model != null)
      model.destroy(pGL);
  }
  
  /**
   * @param pKey - the (unique) {@link ModelReaderSettings} to identify the model's asset
   * @param pValue - the model's asset
   * @throws IllegalArgumentException if the model is already contained
   */
  public synchronized void add(ModelReaderSettings pKey, AsyncModel pValue)
  {
    // Duplicates are judged by id, so two different settings with the same id are rejected.
    if (contains(pValue.getID()))
      throw new IllegalArgumentException();
    
    super.add(pKey, pValue);
  }
  
  /**
   * @param pKey - the (unique) {@link ModelReaderSettings} to identify the model's asset
   * @param pValue - the model's asset
   * @throws IllegalArgumentException if the model is already contained
   */
  @Override
  public void add(Object pKey, Object pValue)
  {
    add((ModelReaderSettings)pKey, (AsyncModel)pValue);
  }

  public boolean contains(String pID)
  {
    ModelReaderSettings key = getKey(pID);
    return (key != null) ? (contains(key)) : (false);
  }
  
  public final void destroy(IGL pGL, AsyncModel pAsyncModel)
  {
    // Destroys the loaded Model even if the handle was not in the library.
    removeValue(pAsyncModel);
    destroyModel(pGL, pAsyncModel);
  }
  
  public final void destroyAll(IGL pGL)
  {
    destroyModels(pGL, false, true);
  }
  
  public final void destroyUnreferenced(IGL pGL)
  {
    destroyModels(pGL, true, true);
  }
  
  public AsyncModel get(String pID)
  {
    // Returns the first entry whose id matches, or null.
    for (final Map.Entry entry : (Set<Map.Entry>)entries.entrySet())
      if (((AsyncModel)entry.getValue()).getID().equals(pID))
        return (AsyncModel)entry.getValue();
    
    return null;
  }
  
  public ModelReaderSettings getKey(String pID)
  {
    for (final Map.Entry entry : (Set<Map.Entry>)entries.entrySet())
      if (((AsyncModel)entry.getValue()).getID().equals(pID))
        return (ModelReaderSettings)entry.getKey();
    
    return null;
  }
  
  public final void onContextLost()
  {
    for (AsyncModel asyncModel : (Iterable<AsyncModel>)assets())
    {
      final Model model = (Model)asyncModel.getIfLoaded();
      if (model != null)
        model.assets.onContextLost(model);
    }
  }
  
  /**
   * Removes the model's asset.
   * 
   * @param pID - the {@link AsyncModel#getID() id} of the asset to remove
   * @return the removed model's asset value
   */
  public AsyncModel remove(String pID)
  {
    ModelReaderSettings key = getKey(pID);
    return (key == null) ? (null) : (AsyncModel)remove(key);
  }
  
  public final void unloadAll(IGL pGL)
  {
    destroyModels(pGL, false, false);
  }
  
  public final void unloadUnreferenced(IGL pGL)
  {
    destroyModels(pGL, true, false);
  }
  
  public AsyncModel use(AssetManager pAssetManager, final ModelReaderSettings pModelReaderSettings)
  {
    String id = pModelReaderSettings.getId();
    AsyncModel result = get(id);
    if (result == null)
    {
      // The new handle loads by id through NamedModelLoadTask; the settings serve only as its key.
      // The count starts at 1.
      result = new AsyncModel(pAssetManager, id);
      result.use();
      
      add(pModelReaderSettings, result);
    }
    else
    {
      result.use();
    }
    
    return result;
  }
}

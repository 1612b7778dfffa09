/*
 * Holds a Model that is either passed in already built or produced later by a load task, and
 * counts how many users hold it. The settings and id constructors each create their own load task
 * with priority 0, while the fourth constructor takes a task made elsewhere. notifyLoad(Object)
 * casts the value to Model and passes it to the manager's onLoad. use and release raise and lower
 * the count.
 */
package com.ixledex.model.asset;

import com.ixledex.io.log.Log;
import com.ixledex.model.Model;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.threading.Task;

import app.render.ModelLoadTask;
import app.render.NamedModelLoadTask;

import java.util.concurrent.atomic.AtomicInteger;

public final class AsyncModel
extends AsyncAsset
{
  /**
   * Starts at 0 and is changed only by use and release.
   */
  private final AtomicInteger refCount = new AtomicInteger();
  
  private final AssetManager assetManager;
  
  public AsyncModel(Model pInstanceValue)
  {
    super(pInstanceValue, pInstanceValue.name);
    
    // A prebuilt model has no manager, so notifyLoad does nothing for it.
    assetManager = null;
  }
  
  public AsyncModel(AssetManager pAssetManager, final ModelReaderSettings pModelReaderSettings)
  {
    super(pModelReaderSettings.getId());
    
    assetManager = pAssetManager;
    
    Task task = new ModelLoadTask(this, pAssetManager, pModelReaderSettings);
    task.setPriority(0);
    setTask(task);
  }

  public AsyncModel(final AssetManager pAssetManager, final String pID)
  {
    super(pID);
    
    assetManager = pAssetManager;
    
    Task task = new NamedModelLoadTask(this, pAssetManager, pID);
    task.setPriority(0);
    setTask(task);
  }
  
  public AsyncModel(AssetManager pAssetManager, String pID, Task pFutureTask)
  {
    super(pID, pFutureTask);
    
    assetManager = pAssetManager;
  }

  public final int getRefCount()
  {
    return refCount.get();
  }
  
  protected final void notifyLoad(Model pInstanceValue)
  {
    if (assetManager != null)
      assetManager.onLoad(pInstanceValue);
  }
  
  @Override
  public final void notifyLoad(Object pInstanceValue)
  {
    // Throws ClassCastException if the value is not a Model.
    notifyLoad((Model)pInstanceValue);
  }
  
  public final void release()
  {
    int newRefCount = refCount.decrementAndGet();
    // The count is not clamped: release on a fresh asset gives -1, which is logged, and a later
    // use brings it back to 0.
    if (newRefCount < 0)
    {
      StringBuilder sb = new StringBuilder();
      sb.append(getID());
      sb.append(" with negative refCount: ");
      sb.append(newRefCount);
      
      Log.println(sb.toString());
    }
  }
  
  @Override
  public final String toString()
  {
    return "async-model:" + key;
  }
  
  public final void use()
  {
    refCount.incrementAndGet();
  }
}

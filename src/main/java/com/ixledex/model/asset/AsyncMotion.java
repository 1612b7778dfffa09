/*
 * Holds a Motion that is either passed in already built or produced by a load task with priority
 * -1, and keeps no use count. The settings constructor gives its JafReadTask only the settings.
 * The id constructor hands this asset and the manager to a MotionLoadTask. notifyLoad(Object)
 * casts the value to Motion and passes it to the manager, if there is one.
 */
package com.ixledex.model.asset;

import com.ixledex.io.ReaderSettings;
import com.ixledex.model.Motion;
import com.ixledex.threading.Task;

import app.render.JafReadTask;
import app.render.MotionLoadTask;

public final class AsyncMotion
extends AsyncAsset
{
  private final AssetManager assetManager;
  
  public AsyncMotion(Motion pInstanceValue, String pID)
  {
    super(pInstanceValue, pID);
    
    assetManager = null;
  }
  
  public AsyncMotion(AssetManager pAssetManager, final ReaderSettings pReaderSettings)
  {
    super(pReaderSettings.getId());
    
    assetManager = pAssetManager;
    
    Task task = new JafReadTask(pReaderSettings);
    task.setPriority(-1);
    setTask(task);
  }
  
  public AsyncMotion(AssetManager pAssetManager, String pID)
  {
    super(pID);
    
    assetManager = pAssetManager;
    
    Task task = new MotionLoadTask(this, pAssetManager);
    task.setPriority(-1);
    setTask(task);
  }
  
  public AsyncMotion(AssetManager pAssetManager, String pID, Task pFutureTask)
  {
    super(pID, pFutureTask);
    
    assetManager = pAssetManager;
  }
  
  protected final void notifyLoad(Motion pInstanceValue)
  {
    if (assetManager != null)
      assetManager.onLoad(pInstanceValue);
  }
  
  @Override
  public final void notifyLoad(Object pInstanceValue)
  {
    // Throws ClassCastException if the value is not a Motion.
    notifyLoad((Motion)pInstanceValue);
  }
  
  @Override
  public final String toString()
  {
    return "async-model:" + key;
  }
}

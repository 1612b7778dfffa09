package com.ixledex.model.asset;

import com.ixledex.io.log.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queues listeners until a non-null value is fired; after that, each new listener is called at
 * once and not kept. Adding and firing hold the lock, so no listener is queued between the drain
 * and the value being set.
 */
public class OnLoad
{
  private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
  private Object value;
  
  /**
   * Notifies the {@link OnLoad#listeners} and removes them.
   */
  private final void notifyListeners(Object pValue)
  {
    while (!listeners.isEmpty())
    {
      // Each listener is removed before it is called, so it sees the value once. One that throws
      // does not stop the rest, and listeners added meanwhile are still drained.
      OnLoadListener listener = (OnLoadListener)listeners.remove(0);
      try
      {
        listener.onLoad(pValue);
      }
      catch (Throwable e)
      {
        Log.printStack(e);
      }
    }
  }

  /**
   * If the {@link #value} was set already, then the {@link #listeners} and the given listener are notified about it;
   * otherwise the listener is added.
   */
  public final synchronized void addOnLoadListener(OnLoadListener pListener)
  {
    Object value = this.value;
    if (value != null)
    {
      // Flushes any still-queued listeners before calling the new one.
      notifyListeners(value);
      
      // Unlike queued listeners, an exception from this one propagates to the caller.
      pListener.onLoad(value);
    }
    else
    {
      if (!listeners.contains(pListener))
        listeners.add(pListener);
    }
  }
  
  /**
   * The loaded value.
   */
  public final synchronized void fireLoad(Object pValue)
  {
    if (pValue == null)
    {
      // Resets the value so later listeners queue again; nobody is notified.
      value = null;
    }
    else
    {
      notifyListeners(pValue);
      value = pValue;
    }
  }
  
  /**
   * The progress value.
   */
  public final void fireProgressLoad(Object pValue)
  {
    if (pValue == null)
      throw new IllegalArgumentException();
    
    // Progress keeps listeners registered, and exceptions propagate.
    for (OnLoadListener listener : (CopyOnWriteArrayList<OnLoadListener>)listeners)
      listener.onLoad(pValue);
  }
  
  public void removeOnLoadListener(OnLoadListener pListener)
  {
    listeners.remove(pListener);
  }
}

/*
 * Holds an asset value that a background Task fills in: the asset registers as the task's state
 * listener, and when the task turns Ready its result goes through set, which calls notifyLoad and
 * fires any load listeners. get starts a waiting task on a worker and returns whatever is loaded
 * so far, while getSync blocks and can run the task on the calling thread. Setting the value to
 * null resets the task so a later get reloads it.
 */
package com.ixledex.model.asset;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.threading.Task;

import java.io.IOException;

public abstract class AsyncAsset implements Task.StateChangeListener {
    public final String key;
    private OnLoad onLoadListeners;
    Task task;
    /**
     * Volatile so a value stored by the worker thread is seen by threads polling get or
     * getIfLoaded.
     */
    private volatile Object value;

    public AsyncAsset(Object value, String key) {
        this.key = key;
        task = null;
        this.value = value;
    }

    protected AsyncAsset(String key) {
        this(key, (Task) null);
    }

    public AsyncAsset(String key, Task task) {
        this.key = key;
        setTask(task);
    }

    /**
     * Attaching after a task is already set throws IllegalStateException.
     */
    final void setTask(Task task) {
        if (this.task != null)
            throw new IllegalStateException();
        if (task != null) {
            task.addStateChangeListener(this);
        }
        this.task = task;
    }

    public final Object get() {
        if (value == null && task.getState() == Task.TaskState.Waiting)
            synchronized (this) {
                // The state is checked again under the lock so two callers that both saw Waiting
                // queue the task only once.
                if (task.getState() == Task.TaskState.Waiting) {
                    task.reset();
                    IxleDex.get().requestWorker().queue(task);
                }
            }
        return value;
    }

    public final String getID() {
        return key;
    }

    public final Object getIfLoaded() {
        return value;
    }

    public final Task.TaskState getLoadState() {
        // An asset built without a task reports Ready.
        return task == null ? Task.TaskState.Ready : task.getState();
    }

    @Deprecated
    public final Object getSync() throws IOException {
        Object value = getIfLoaded();
        if (value == null) {
            if (task.isComputing())
                while (task.isComputing()) {
                    ParserUtils.yield();
                }

            // If the worker finished while we waited, its value is already stored; otherwise the
            // task runs here and any failure becomes an IOException.
            value = this.value;
            if (value == null) {
                try {
                    set(task.process());
                    value = this.value;
                } catch (Throwable e) {
                    throw ParserUtils.toIOException(e);
                }
            }
        }
        return value;
    }

    public final boolean isFailed() {
        return task != null && task.getState() == Task.TaskState.Failed;
    }

    public final boolean isLoaded() {
        return getIfLoaded() != null;
    }

    public final boolean isLoading() {
        return task != null && task.isComputing();
    }

    public abstract void notifyLoad(Object asset);

    public final void onLoad(OnLoadListener listener) {
        synchronized (this) {
            if (onLoadListeners == null)
                onLoadListeners = new OnLoad();
        }
        onLoadListeners.addOnLoadListener(listener);
        // Fires at once with the current value, which may still be null, so a listener added after
        // loading still hears about it.
        onLoadListeners.fireLoad(getIfLoaded());
    }

    @Override
    public final void onStateChange(Task task, Task.TaskState state) {
        if (task == this.task && state == Task.TaskState.Ready) {
            set(this.task.get());
        }
    }

    public final Object set(Object value) {
        if (this.value != value) {
            // A null value needs a task to reload from, so clearing an asset that has no task is
            // rejected.
            if (value == null && task == null)
                throw new IllegalArgumentException();
            final Object previous = this.value;
            this.value = value;

            if (value == null) {
                task.reset();
            } else
                notifyLoad(value);

            if (onLoadListeners != null)
                onLoadListeners.fireLoad(value);

            return previous;
        }

        return null;
    }
}

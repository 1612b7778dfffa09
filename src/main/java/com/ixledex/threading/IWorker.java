package com.ixledex.threading;

/**
 * Represents a worker which will process queued tasks in its own threads.
 */
public interface IWorker {

	/**
	 * Gets the number of tasks that are waiting.
	 * @return Queue size
	 */
	public int getQueueSize();
	
	/**
	 * Whether the queue is empty.
	 * @return Empty state (true if no tasks are waiting)
	 */
	public boolean isQueueEmpty();
	
	/**
	 * Whether the worker is working.
	 * @return Working state
	 */
	public boolean isWorking();
	
	/**
	 * Instructs the worker to stop processing tasks, without wiping the existing ones.
	 * @param paused true to pause, false to resume
	 */
	public void pause(boolean paused);
	
	/**
	 * Queue a task for computing.
	 * @param task Task to be queued
	 * @return Returns true if queued successfully
	 */
	public boolean queue(Task task);
	
	/**
	 * Stops the worker from working. Tasks already queued are still processed.
	 * <p>For safety, you may call {@link #waitQueueEmpty()} before this method.</p>
	 */
	public void stop();
	
	/**
	 * Waits until the working queue is empty, by putting the current thread
	 * to sleep. Does not work if called from worker threads.
	 */
	public void waitQueueEmpty();
	
}

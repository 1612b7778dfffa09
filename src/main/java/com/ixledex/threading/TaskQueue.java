package com.ixledex.threading;

import com.ixledex.io.log.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A queue of tasks from a source thread, which can be synchronized to a
 * specific worker thread. When queued tasks are finished, they are removed
 * from the tasks list.
 */
public class TaskQueue implements Task.StateChangeListener {

	private final ConcurrentLinkedQueue <Task> tasks = new ConcurrentLinkedQueue <Task> ();
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition idleCondition;
	
	/**
	 * Constructor.
	 */
	public TaskQueue() {
		this.idleCondition = lock.newCondition();
	}
	
	/**
	 * Gets the number of waiting or computing tasks.
	 * @return Tasks size
	 */
	public final int getNumTasks() {
		return this.tasks.size();
	}
	
	/**
	 * Whether the queue is currently computing.
	 * @return Computing state
	 */
	public final boolean isComputing() {
		return !this.tasks.isEmpty();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onStateChange(Task task, Task.TaskState newState) {
		// Only terminal states remove the task. The idle signal is sent only when the list has
		// drained, and it wakes every waiter.
		if (newState == Task.TaskState.Ready || newState == Task.TaskState.Failed) {
			this.tasks.remove(task);
			if (!isComputing()) {
				this.lock.lock();
				try {
					this.idleCondition.signalAll();
				} finally {
					this.lock.unlock();
				}
			}
		}
	}
	
	/**
	 * Queue a task, optionally to an existing worker.
	 * The worker parameter is for optional multi-threading through an external
	 * {@link IWorker} instance; otherwise null can be supplied to just wait for
	 * tasks in a single ticking thread.
	 * @param task Task to be queued
	 * @param worker Worker to use from an external source, or null
	 */
	public final void queue(Task task, IWorker worker) {
		// A task already tracked is ignored, so it is never handed to a worker twice through this
		// queue.
		if (!this.tasks.contains(task)) {
			// The listener is registered before the task reaches the worker, so a fast completion
			// is not missed.
			task.addStateChangeListener(this);
			this.tasks.offer(task);

			if (worker != null) {
				worker.queue(task);
			} else {
				// Case of null worker. Do not leave tasks in list if it is
				// ready or failed.
				Task.TaskState state = task.getState();
				// Without a worker no later terminal state change will arrive for a finished task,
				// so it is dropped now and waitQueueEmpty does not block on it.
				if (state == Task.TaskState.Ready || state == Task.TaskState.Failed)
					this.tasks.remove(task);
			}
		}
	}
	
	/**
	 * Waits until the queue is empty, by putting the current thread
	 * to sleep until a task is notified as ready or failed.
	 */
	public final void waitQueueEmpty() {
		while (isComputing()) {
			this.lock.lock();
			try {
				// The check is repeated under the lock. onStateChange signals while holding the
				// same lock, so a drain between the outer check and await cannot be missed. An
				// interrupt is logged and the loop re-checks.
				if (isComputing()) {
					try {
						this.idleCondition.await();
					} catch (InterruptedException e) {
						Log.printStack(e);
					}
				}
			} finally {
				this.lock.unlock();
			}
		}
	}

}

package com.ixledex.threading;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;

import app.render.WorkerLoop;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A task queue which process every queued task in an ordered queue.
 */
public final class WorkerQueue implements IWorker {
	
	private static int instanceCount = 0;
	private final Thread thread;
	private volatile boolean paused;
	private volatile boolean running = true;
	private volatile boolean working;
	private final CopyOnWriteArraySet <Task> tasks = new CopyOnWriteArraySet <Task> ();
	
	/**
	 * Constructor.
	 */
	public WorkerQueue() {
		this("WorkerQueue-" + (++instanceCount));
	}
	
	/**
	 * Constructor.
	 * @param name Thread name
	 */
	public WorkerQueue (String name) {
		this(name, Thread.NORM_PRIORITY);
	}
	
	/**
	 * Constructor.
	 * @param name Thread name
	 * @param priority Thread priority
	 */
	public WorkerQueue (String name, int priority) {
		this.thread = new Thread(new WorkerLoop(this), name);
		// Daemon thread: the JVM may exit while tasks are still queued.
		this.thread.setDaemon(true);
		this.thread.setPriority(priority);
		this.thread.start();
	}
	
	/**
	 * Processing queue for tasks. If no task is available, it will wait.
	 * You may wake up the loop with {@link #queue(com.ixledex.threading.Task)}.
	 */
	public final void internalRun() {
		while (this.running || !this.tasks.isEmpty()) {
			// Pop a task from queue and process it.
			int executed = 0;
			// The iterator is a snapshot in insertion order, so removal inside the loop is
			// allowed. Tasks queued during a pass wait for the next pass.
			for (Task t : this.tasks) {
				// Pause is checked before each task, so pausing takes effect once the current task
				// ends.
				if (this.paused) {
					break;
				}
				if (t.isDependenciesReady()) {
					// Removed before running, so the queue can read empty while a task runs.
					// waitQueueEmpty also checks working for this reason.
					this.tasks.remove(t);
					this.working = true;
					try {
						t.run();
					} catch (Throwable ex) {
						Log.printStack(ex);
					}
					this.working = false;
					// Wake threads waiting on the task.
					synchronized (t) {
						// Threads waiting on the task's monitor are woken after each run, whether
						// it succeeded or failed.
						t.notifyAll();
						++executed;
					}
				}
			}
			
			// No task could run yet; let other threads progress.
			if (executed == 0 && !this.tasks.isEmpty() && !this.paused) {
				// All remaining tasks are blocked on dependencies. The wait below is skipped while
				// tasks remain, so this loop keeps retrying.
				ParserUtils.yield();
			}
			
			// Sleep until new task is appended or stopped.
			synchronized (this.thread) {
				// Checked under the thread's monitor, which queue, pause and stop also notify
				// under, so a wakeup is not lost. Once stopped it never waits, so the remaining
				// tasks drain.
				if (this.running && (this.paused || this.tasks.isEmpty())) {
					try {
						this.thread.wait();
					} catch (InterruptedException e) {}
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void finalize() throws Throwable {
		this.stop();
		super.finalize();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getQueueSize() {
		return this.tasks.size();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isQueueEmpty() {
		return this.tasks.isEmpty();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isWorking() {
		return this.working;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void pause (boolean paused) {
		synchronized (this.thread) {
			this.paused = paused;
			thread.notifyAll();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean queue (Task task) {
		if (!this.running) {
			throw new IllegalStateException ("Not running");
		}
		if (task.isComputing()) {
			throw new IllegalArgumentException ("Task is already computing");
		}
		// A set: a task already queued returns false and its state is left unchanged.
		boolean added = this.tasks.add(task);
		if (added) {
			task.setState(Task.TaskState.Queued);
			// Notify waiting thread of available task if it is waiting.
			synchronized (thread) {
				thread.notifyAll();
			}
		}
		return added;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void stop() {
		synchronized (this.thread) {
			this.running = false;
			thread.notifyAll();	
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void waitQueueEmpty() {
		while (!isQueueEmpty() || isWorking()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
		}
	}

}

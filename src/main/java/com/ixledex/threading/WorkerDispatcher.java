package com.ixledex.threading;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;

import app.render.DispatcherLoop;
import app.render.WorkerThreadFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A worker which dispatches queued tasks, by priority, to a thread pool.
 */
public final class WorkerDispatcher implements IWorker {
	
	private static int instanceCount = 0;
	private final Thread thread;
	private volatile boolean paused = false;
	private volatile boolean running = true;
	private final PriorityBlockingQueue pendingTasks = new PriorityBlockingQueue();
	private final ThreadPoolExecutor executor;
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition wakeup = this.lock.newCondition();

	/**
	 * Constructor.
	 * @param numThreads Count of threads to use.
	 */
	public WorkerDispatcher (int numThreads) {
		this(numThreads, "Dispatcher-" + (++instanceCount));
	}

	/**
	 * Constructor.
	 * @param numThreads Count of threads to use
	 * @param name Thread name
	 */
	public WorkerDispatcher (int numThreads, String name) {
		this.thread = new Thread(new DispatcherLoop(this), name);
		this.thread.setDaemon(true);
		this.thread.setPriority(Thread.MIN_PRIORITY);
		this.thread.start();
		// Fixed pool: core and max are both numThreads, so the keep-alive does not apply. The
		// unbounded queue means execute never rejects before shutdown.
		this.executor = new ThreadPoolExecutor(numThreads, numThreads, 900L, TimeUnit.SECONDS , new LinkedBlockingQueue <Runnable> (), new WorkerThreadFactory());
	}
	
	/**
	 * Processing queue for dispatching tasks. If no task is available, it will wait.
	 * You may wake up the loop with {@link #queue(com.ixledex.threading.Task)}.
	 * @param disp Dispatcher
	 */
	public static void dispatchLoop (WorkerDispatcher disp) {
		// After stop() the loop keeps going until pending tasks are drained; only then is the pool
		// shut down.
		while (disp.running || !disp.pendingTasks.isEmpty()) {
			// Pop the first task whose dependencies are ready and execute it.
			if (!disp.paused && !disp.pendingTasks.isEmpty()) {
				// Snapshot sorted by the queue's natural ordering, so tasks are tried by priority.
				Object[] sorted = disp.pendingTasks.toArray();
				Arrays.sort(sorted);
				Iterator it = Arrays.asList(sorted).iterator();
				Task t;
				while (true) {
					if (!it.hasNext()) {
						t = null;
						break;
					}
					t = (Task) it.next();
					if (t.isDependenciesReady()) {
						// Tasks whose dependencies are not ready stay pending and are retried on
						// the next pass. The queue's iterator removes this very instance, since
						// remove(Object) would take any task equal to it.
						for (Iterator q = disp.pendingTasks.iterator(); q.hasNext();) {
							if (q.next() == t) { q.remove(); break; }
						}
						break;
					}
				}
				if (t != null) {
					disp.executor.execute(t);
				} else {
					// Every pending task is blocked on dependencies. The wait below is skipped
					// while tasks remain, so the loop retries with a yield.
					ParserUtils.yield();
				}
			}

			// Sleep until new task is appended or stopped.
			disp.lock.lock();
			try {
				// The condition is checked under the same lock that queue, pause and stop signal
				// under, so a wakeup cannot be lost. Once stopped it never waits, so the remaining
				// tasks drain.
				if (disp.running && (disp.paused || disp.pendingTasks.isEmpty())) {
					try {
						disp.wakeup.await();
					} catch (InterruptedException e) {}
				}
			} finally {
				disp.lock.unlock();
			}
		}
		disp.executor.shutdown();
		try {
			// Waits up to 60 * 60 = 3600 seconds for tasks already handed to the pool.
			disp.executor.awaitTermination(60 * 60, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			Log.printStack(ex);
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
		return this.pendingTasks.size();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isQueueEmpty() {
		return this.pendingTasks.isEmpty();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isWorking() {
		// Covers only the pool. Pending tasks are checked separately by isQueueEmpty.
		return !executor.getQueue().isEmpty() || executor.getActiveCount() > 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void pause (boolean paused) {
		this.lock.lock();
		try {
			this.paused = paused;
			this.wakeup.signal();
		} finally {
			this.lock.unlock();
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
		// Queued or Computing tasks are rejected, so one task is not pending in two places.
		if (task.isComputing()) {
			throw new IllegalArgumentException ("Task is already computing");
		}
		// The priority queue is unbounded, so offer returns true even for a task already pending.
		boolean added = this.pendingTasks.offer(task);
		if (added) {
			task.setState(Task.TaskState.Queued);
			this.lock.lock();
			try {
				this.wakeup.signal();
			} finally {
				this.lock.unlock();
			}
		}
		return added;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void stop() {
		this.lock.lock();
		try {
			this.running = false;
			this.wakeup.signal();
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void waitQueueEmpty() {
		while (!isQueueEmpty() || isWorking()) {
			try {
				// Polls every 200 ms; interrupts are ignored and polling continues.
				Thread.sleep(200);
			} catch (InterruptedException e) {}
		}
	}

}

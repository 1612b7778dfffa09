package app.render;

import com.ixledex.threading.WorkerQueue;

/**
 * The body of a {@link WorkerQueue}'s thread.
 */
public final class WorkerLoop implements Runnable
{
	private final WorkerQueue	queue;

	public WorkerLoop(WorkerQueue queue)
	{
		this.queue = queue;
	}

	@Override
	public final void run()
	{
		this.queue.internalRun();
	}
}

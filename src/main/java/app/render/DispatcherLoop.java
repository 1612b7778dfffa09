package app.render;

import com.ixledex.threading.WorkerDispatcher;

/**
 * The body of a {@link WorkerDispatcher}'s dispatching thread.
 */
public final class DispatcherLoop implements Runnable
{
	private final WorkerDispatcher	dispatcher;

	public DispatcherLoop(WorkerDispatcher dispatcher)
	{
		this.dispatcher = dispatcher;
	}

	@Override
	public final void run()
	{
		WorkerDispatcher.dispatchLoop(this.dispatcher);
	}
}

package app.render;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the pool threads of a {@link com.ixledex.threading.WorkerDispatcher}: daemon threads, so
 * that pending work does not keep the program alive, as the dispatching thread.
 */
public final class WorkerThreadFactory implements ThreadFactory
{
	private int	count	= 0;

	@Override
	public final synchronized Thread newThread(Runnable runnable)
	{
		final Thread thread = new Thread(runnable, "Worker-" + (++this.count));
		thread.setDaemon(true);
		return thread;
	}
}

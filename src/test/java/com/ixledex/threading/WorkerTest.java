/*
 * Checks that both worker types run a queued task only after the tasks it depends on, and that a
 * failing task ends Failed without blocking the queue. Each task adds its name to a shared list
 * when it succeeds, so run order can be compared.
 */
package com.ixledex.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class WorkerTest
	{
	
	/**
	 * Records its name when it runs; a name starting with "!" fails.
	 */
	static final class NamedTask extends Task
		{
		private final String name;
		private final List<String> done;
		
		NamedTask(String name, List<String> done)
			{
			this.name = name;
			this.done = done;
			}
		
		@Override
		public Object process() throws IOException
			{
			try
				{
				// The short sleep keeps tasks running long enough to overlap on the dispatcher's
				// threads.
				Thread.sleep(20);
				}
			catch (InterruptedException e)
				{
				}
			// The exception message is the task name, which the failure test compares.
			if (name.startsWith("!"))
				throw new IOException(name);
			done.add(name);
			return name.toUpperCase();
			}
		}
	
	/**
	 * Queues b before the a it depends on, with c beside them, while the worker is paused, then
	 * waits for all three.
	 */
	private static void runsDependenciesFirst(IWorker worker)
		{
		// A copy-on-write list, since tasks add to it from worker threads.
		final List<String> done = new CopyOnWriteArrayList<String>();
		final Task a = new NamedTask("a", done);
		final Task b = new NamedTask("b", done);
		final Task c = new NamedTask("c", done);
		b.addDependency(a);
		final TaskQueue queue = new TaskQueue();
		// While paused, the worker starts nothing, so b is queued ahead of a and the worker must
		// honor the dependency itself.
		worker.pause(true);
		queue.queue(b, worker);
		queue.queue(a, worker);
		queue.queue(c, worker);
		worker.pause(false);
		queue.waitQueueEmpty();
		assertEquals(3, done.size());
		assertTrue(done.indexOf("a") < done.indexOf("b"));
		assertEquals("B", b.get());
		// A finished task is back in Waiting, with its result still available from get.
		assertEquals(Task.TaskState.Waiting, b.getState());
		worker.stop();
		}
	
	@Test
	public void workerQueueRunsDependenciesFirst()
		{
		runsDependenciesFirst(new WorkerQueue("test"));
		}
	
	@Test
	public void workerDispatcherRunsDependenciesFirst()
		{
		// Two threads, so a and b could run at once if the dependency were ignored.
		runsDependenciesFirst(new WorkerDispatcher(2, "test"));
		}
	
	@Test
	public void failingTaskEndsFailedAndTheQueueDrains()
		{
		final WorkerDispatcher worker = new WorkerDispatcher(1, "test");
		final Task failing = new NamedTask("!broken", new CopyOnWriteArrayList<String>());
		final TaskQueue queue = new TaskQueue();
		queue.queue(failing, worker);
		queue.waitQueueEmpty();
		assertEquals(Task.TaskState.Failed, failing.getState());
		assertEquals("!broken", failing.getException().getMessage());
		worker.stop();
		}
	
	}

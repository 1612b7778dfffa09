package com.ixledex.threading;

import com.ixledex.io.log.Log;
import com.ixledex.util.Sets;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A worker task which monitors its own state.
 */
public abstract class Task implements Comparable, Runnable {
	
	/**
	 * Represents the state of a task.
	 */
	public static enum TaskState {
		Waiting,	/**< Task is waiting to be processed. */
		Queued,		/**< Task has being queued. */
		Computing,	/**< Task is being computed. */
		Ready,		/**< Task is ready. */
		Failed;		/**< Computing has failed. */
	}
	
	/**
	 * A listener for state changes.
	 */
	public interface StateChangeListener {
		
		/**
		 * Calls when state hast changed.
		 * @param task Task which had changed
		 * @param newState New state of the task (current)
		 */
		public void onStateChange(Task task, TaskState newState);
		
	}
	
	// ------------------------------------------------------------------------
	// Base class
	
	private final Set <Task> dependencies = Sets.concurrent();
	private int priority = 0;
	
	private volatile Throwable exception;
	private volatile Object result = null;
	private volatile TaskState state;
	private volatile boolean invalidated = false;
	
	private final CopyOnWriteArraySet <StateChangeListener> stateChangeListeners = new CopyOnWriteArraySet <StateChangeListener>();
	
	/**
	 * Constructor.
	 */
	public Task() {
		// state is still null here, so this always sets Waiting and calls onStateChange before any
		// subclass constructor body has run; no listener can be registered yet.
		reset();
	}

	/**
	 * Add a dependency to the task.
	 * All dependencies of the task must be in a ready state before it may
	 * compute and become ready itself.
	 * @param task Task to be added to the dependency list
	 * @return Returns true if the task was not already dependent of this one
	 */
	public final boolean addDependency (Task task) {
		// Only a direct self-reference is rejected. isDependenciesReady recurses through
		// dependencies, so dependency chains must stay acyclic.
		if (task == this) {
			throw new IllegalArgumentException();
		}
		
		return this.dependencies.add(task);
	}
	
	/**
	 * Add a state change listener.
	 * @param listener StateChangeListener
	 */
	public final void addStateChangeListener (StateChangeListener listener) {
		this.stateChangeListeners.add(listener);
	}
	
	/**
	 * Compares by priority; tasks with a higher priority come first.
	 * @param task Task to compare with
	 * @return Comparison result
	 */
	public int compareTo (Task task) {
		int p = this.getPriority();
		// Arguments are swapped so higher priority sorts first: this at 5 against a task at 2
		// gives compare(2, 5) = -1, so this comes first.
		int h = Integer.compare(task.getPriority(), p);
		return h;
	}
	
    @Override
    public int compareTo(Object o)
    {
        return compareTo((Task) o);
    }
	
	/**
	 * Gets the result of the computed task.
	 * The state is set back to {@link TaskState}.Waiting for object collection
	 * and so this method can only be called once, until you call {@link #reset()}.
	 * To get a non-destructive copy of the result, call {@link #peek()}.
	 * @return Result
	 * @throws IllegalStateException Task is not ready
	 */
	public final synchronized Object get() {
		if (this.state != TaskState.Ready)
			throw new IllegalStateException("Not ready");
		
		Object r = this.result;
		// Consuming the result moves the task back to Waiting and notifies listeners; a second
		// call throws until the task is ready again.
		this.setState(TaskState.Waiting);
		this.result = null;
		return r;
	}
	
	/**
	 * Gets a copy of added dependencies.
	 * @return Task array
	 */
	public final Task [] getDependencies() {
		Task [] tasks = new Task [this.dependencies.size()];
		this.dependencies.toArray(tasks);
		return tasks;
	}
	
	/**
	 * Gets an exception thrown during processing.
	 * The state is set back to {@link TaskState}.Waiting for object collection
	 * and so this method can only be called once, until you call {@link #reset()}.
	 * @return Exception
	 * @throws IllegalStateException Task is not in failed state
	 */
	public final synchronized Throwable getException() {
		// Both checks are required: a Failed state with no stored exception is also rejected.
		if (this.state != TaskState.Failed || this.exception == null)
			throw new IllegalStateException("Not failed");
		
		Throwable e = this.exception;
		this.setState(TaskState.Waiting);
		this.exception = null;
		return e;
	}
	
	/**
	 * Gets the task priority.
	 * Larger number means earlier processing.
	 * @return Task priority
	 */
	public int getPriority() {
		return this.priority;
	}
	
	/**
	 * Gets the task state.
	 * @return Task state
	 */
	public final TaskState getState() {
		return this.state;
	}
	
	/**
	 * Invalidates computing, and instructs the task to process again after
	 * it finishes running.
	 */
	public void invalidate() {
		this.invalidated = true;
		this.onInvalidate();
	}
	
	/**
	 * Whether the task is computing or queued.
	 * @return true if state is {@link TaskState}.{@link TaskState#Computing} or {@link TaskState}.{@link TaskState#Queued}
	 */
	public final boolean isComputing() {
		TaskState state = this.state;
		return state == TaskState.Queued || state == TaskState.Computing;
	}
	
	/**
	 * Whether all dependencies of this task are ready.
	 * Recursively checks all parents.
	 * @return Ready state
	 */
	public final boolean isDependenciesReady() {			
		if (!this.dependencies.isEmpty()) {
			// Not ready while any dependency is queued or computing,
			// or has dependencies of its own that are not ready.
			for (Task t : this.dependencies) {
				// Only Queued or Computing dependencies block. A Waiting or Failed dependency
				// counts as ready here.
				if (t.isComputing() || !t.isDependenciesReady()) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Whether the task is ready.
	 * @return Ready state
	 */
	public final boolean isReady() {
		return this.state == TaskState.Ready;
	}
	
	/**
	 * Event called when task is to be invalidated.
	 * Should be used to ensure nothing harmful is going to happen if the task
	 * is still computing when being invalidated.
	 */
	public void onInvalidate() {}
	
	/**
	 * Called when state changes and before event listeners are notified.
	 * @param state New state of the task (current)
	 */
	public void onStateChange(TaskState state) {}
	
	/**
	 * Make a copy of the result of the computed task.
	 * @return Result
	 * @throws IllegalStateException Task is not ready
	 */
	public final synchronized Object peek() {
		if (this.state != TaskState.Ready)
			throw new IllegalStateException("Not ready");
		
		return this.result;
	}
	
	/**
	 * Defined computing behavior.
	 * This is ran in the execution of the {@link IWorker} the task is queued to.
	 * @return Processed object to be retrieved with {@link #get()}.
	 * @throws IOException Any IO exception that may occur during loading
	 */
	public abstract Object process() throws IOException;
	
	/**
	 * Remove all dependencies attached to the task.
	 */
	public final void removeDependencies() {
		this.dependencies.clear();
	}
	
	/**
	 * Remove a dependency from the task.
	 * @param task Task to be removed from the dependency list
	 * @return Returns true if the task was dependent of this one
	 */
	public final boolean removeDependency (Task task) {
		return this.dependencies.remove(task);
	}
	
	/**
	 * Remove an existing state change listener.
	 * @param listener StateChangeListener
	 * @return Returns true if the listener was registered
	 */
	public final boolean removeStateChangeListener (StateChangeListener listener) {
		return this.stateChangeListeners.remove(listener);
	}
	
	/**
	 * Resets the task for reusing and resets most of its properties.
	 */
	public final void reset() {
		// A Queued task keeps its state so the worker holding it still runs it. A Computing task
		// is invalidated so run() repeats process(). Result and exception are cleared in every
		// case.
		TaskState state = this.state;
		if (state == TaskState.Computing)
			this.invalidate();
		else if (state != TaskState.Queued)
			this.setState(TaskState.Waiting);
		this.result = null;
		this.exception = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		// Running a task that is already Ready does nothing. queue() sets Queued first, so a task
		// taken from a worker is always processed.
		if (!isReady()) {
			this.setState(TaskState.Computing);

			Object result = null;
			Throwable th = null;
			boolean inv;
			// process() is repeated while invalidate() was called during the previous pass. Only
			// the last pass's result or exception is kept; earlier failures are logged and
			// dropped.
			do {
				try {
					result = this.process();
					th = null;
				} catch (Throwable e) {
					th = e;
					Log.printStack(th);
					result = null;
				}
				inv = this.invalidated;
				this.invalidated = false;
			} while (inv);

			// The result or exception is stored before the state changes, so listeners reacting to
			// Ready or Failed can already read it.
			if (th == null) {
				this.result = result;
				this.setState(TaskState.Ready);
			} else {
				this.exception = th;
				this.setState(TaskState.Failed);
			}
		}
	}
	
	/**
	 * Sets the task priority.
	 * @param priority Task priority larger means processed sooner in the queue
	 */
	public final void setPriority(int priority) {
		this.priority = priority;
	}
	
	/**
	 * Sets the task state.
	 * Should only be used when developing extensions of this class.
	 * @param state New state
	 */
	protected final void setState (TaskState state) {
		// Setting the current state again fires nothing. The subclass hook always runs before
		// registered listeners.
		if (this.state != state) {
			this.state = state;
			this.onStateChange(state);
			if (!this.stateChangeListeners.isEmpty()) {
				for (StateChangeListener listener : this.stateChangeListeners) {
					listener.onStateChange(this, state);
				}
			}
		}
	}
	
}

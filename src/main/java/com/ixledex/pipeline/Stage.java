package com.ixledex.pipeline;

import app.render.RenderContext;
import com.ixledex.util.Array;

/** An entity of {@link Pipeline} that controls how a {@link Pipeline#setRenderable(IPipelineRenderable) renderable}
 * will be displayed.<br>
 * A Stage is defined by an id and a sequence of {@link Command commands} that defines the specific actions involved to affect the pipeline rendering, and
 * has also a state enabled / disabled.<br>
 * When a Stage is disabled, it is skipped during pipeline rendering. */
public final class Stage {
	private final String id;
	private final Array commands;
	private boolean enabled;

	/** Instantiates a new stage with the given id, and is enabled by default. */
	public Stage (final String id) {
		this.id = id;
		this.commands = new Array();
		// New stages start enabled.
		this.enabled = true;
	}

	/** Adds a new command to this stage. Commands are executed in order of addition to the stage. */
	public final void addCommand (final Command command) {
		this.commands.add(command);
	}

	/** Returns an {@link Iterable} with all the commands currently added to this stage. */
	public final Iterable getCommands () {
		// Returns the internal list itself, so changes made through it affect rendering.
		return this.commands;
	}

	/** Returns the id of this stage. */
	public final String getId () {
		return this.id;
	}

	/** Returns true if this stage will be processed during a call to {@link Pipeline#render(com.ixledex.opengl.IGLApi, com.ixledex.scene.SceneView)}. */
	public final boolean isEnabled () {
		return this.enabled;
	}

	/** Executes in order each command with the given state. */
	protected final void render (final RenderContext state) {
		// Size is re-read on each iteration, so commands added during execution also run. Nothing
		// here checks the state's active flag.
		for (int i = 0; i < this.commands.size(); ++i) {
			final Command command = (Command)this.commands.get(i);
			command.execute(state);
		}
	}

	/** Sets if this stage is processed during a call to {@link Pipeline#render(com.ixledex.opengl.IGLApi, com.ixledex.scene.SceneView)}. */
	public final void setEnabled (final boolean enabled) {
		// Takes effect on the next render, because Pipeline.render checks the flag when it reaches
		// this stage.
		this.enabled = enabled;
	}

	@Override
	public final String toString () {
		return this.id;
	}
}

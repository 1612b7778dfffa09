package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.graph.AnimGraph;

/**
 * The animation state of one model: the animation chosen for it and the animation graph that
 * plays it (or one set directly), advanced by Model.update.
 */
public final class AnimationContext
{
	private final Model model;

	private Animation animation;

	private AnimGraph animGraph;

	/**
	 * Set when animations are added to or removed from the model; the next update reports a change
	 * and has the graph look its animations up again.
	 */
	public boolean animationsChanged;

	public AnimationContext(Model model)
	{
		this.model = model;
	}

	/**
	 * A context for model that plays what copyFrom plays, with a graph of its own.
	 */
	public AnimationContext(Model model, AnimationContext copyFrom)
	{
		this.model = model;
		this.animation = copyFrom.animation;
		this.animGraph = copyFrom.animGraph == null ? null : copyFrom.animGraph.clone();
		this.animationsChanged = true;
	}

	public final Animation getAnimation()
	{
		return this.animation;
	}

	public final AnimGraph getAnimGraph()
	{
		return this.animGraph;
	}

	public final boolean isAnimated()
	{
		return this.animGraph != null;
	}

	/**
	 * Plays the animation through a graph made for it; null stops animating.
	 */
	public final void setAnimation(Animation animation)
	{
		this.animation = animation;
		this.animGraph = animation == null ? null : AnimGraph.create(animation);
		this.animationsChanged = true;
	}

	public final void setAnimGraph(AnimGraph animGraph)
	{
		this.animGraph = animGraph;
		this.animationsChanged = true;
	}

	/**
	 * Advances the graph by the elapsed time.
	 * 
	 * @return true when anything animated changed
	 */
	public final boolean update(long deltaTime)
	{
		boolean changed = this.animationsChanged;
		this.animationsChanged = false;
		if (this.animGraph != null)
		{
			if (changed)
				this.animGraph.syncAnimation();
			changed |= this.animGraph.update(this.model, deltaTime);
		}
		return changed;
	}
}

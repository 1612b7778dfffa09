package com.ixledex.spline;

import com.ixledex.animation.Animation;
import com.ixledex.animation.AnimationTrack;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.math.Transform;

/**
 * A SplineAnimator is used to animate a Spline at a rate defined within a provided Animation object.
 */
public class SplineAnimator {

	private final Spline		spline;
	private final Animation		animation;
	private final AnimGraph		graph;
	private final Transform		transform;

	/**
	 * Creates a SplineAnimator with the specified Spline and a default speed multiplier of 1.
	 */
	public SplineAnimator(final Spline spline) {
		this(spline, 1);
	}

	/**
	 * Creates a SplineAnimator with the specified Spline and speed multiplier value.
	 * 
	 * @param spline The Spline object.
	 * @param speed The speed multiplier to use.
	 */
	public SplineAnimator(final Spline spline, final float speed) {
		this.spline = spline;

		/* create the Animation object */
		String id = Integer.toString(this.hashCode());
		// The time range is read once here. Control points added to the spline later do not widen
		// the animation's start or end.
		float start = this.spline.getControlPoints().getStartTime();
		float end = this.spline.getControlPoints().getEndTime();
		final Animation animation = new Animation();

		animation.name = id;
		animation.start = start;
		animation.end = end;
		animation.loop = end;
		animation.speed = speed;
		this.animation = animation;
		
		/* create the animation graph */
		this.graph = AnimGraph.create(this.animation);
		// Until the first update, getTransform returns this freshly constructed Transform rather
		// than a point on the spline.
		this.transform = new Transform();
	}

	/**
	 * Gets the Animation associated with this SplineAnimator.
	 */
	public final Animation getAnimation() {
		return this.animation;
	}

	/**
	 * Gets the key frame node of this SplineAnimator's animation graph.
	 */
	public final AnimNode getNode() {
		return this.graph.getKeyFrameNode();
	}

	/**
	 * Gets the Spline associated with this SplineAnimator.
	 */
	public final Spline getSpline() {
		return this.spline;
	}

	/**
	 * Gets the Timeline that this SplineAnimator is using.
	 */
	public final Timeline getTimeline() {
		return this.graph.getTimeline();
	}

	/**
	 * Gets the track being controlled by the SplineAnimator.
	 */
	public final AnimationTrack getTrack() {
		return this.getNode().getTrack();
	}

	/**
	 * Gets the transform, as set by the Spline, from the most recent update.
	 * @param buffer The Transform object to hold the result.
	 */
	public final Transform getTransform(final Transform buffer) {
		buffer.set(this.transform);
		return buffer;
	}

	/**
	 * Returns if the SplineAnimator is considered active.
	 */
	public boolean isActive() {
		return this.graph.isActive();
	}

	/**
	 * Sets the active state of the SplineAnimator.
	 */
	public void setActive(final boolean value) {
		this.graph.setActive(value);
	}

	/**
	 * Sets the track time.
	 * @param time The track time to set.
	 */
	public void setTrackTime(final float time) {
		Timeline timeline = this.getTimeline();
		AnimNode keyFrameNode = this.getNode();
		double adjustedTime = keyFrameNode.getTimelineTime(time);
		// Only the timeline moves here; the stored spline transform stays stale until the next
		// update.
		timeline.setTime(adjustedTime);
	}

	/**
	 * Advances the SplineAnimator using the specified time.
	 * 
	 * @param time The time value passed to the animation graph update.
	 */
	public void update(final long time) {
		// The graph must be updated before its key frame time is read; otherwise the spline would
		// be sampled at the previous frame's time.
		this.graph.update(this.animation, time);
		float splineTime = this.graph.getKeyFrameTime();
		this.spline.getTransform(this.transform, splineTime);
	}

}

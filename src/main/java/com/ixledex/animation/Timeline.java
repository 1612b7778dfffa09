/*
 * Tracks playback time in seconds against an optional duration, with a dirty flag that any change
 * sets and update consumes. A negative duration, -1 by default, leaves time unbounded.
 */
package com.ixledex.animation;

public class Timeline {
	
	protected double time = 0;
	private double duration = -1;
	
	private boolean dirty = true;
	
	@Override
	public final Timeline clone() {
		Timeline ret = new Timeline();
		ret.set(this);
		return ret;
	}
	
	public final double getDuration() {
		return duration;
	}
	
	/**
	 * Time 3 with duration 2 gives 1.5, which is clamped to 1; a duration of zero or less gives 0.
	 */
	public final float getProgression() {
		if(duration <= 0) {
			return 0;
		}
		
		float speed = (float)(time/duration);
		return speed > 1F ? 1F : speed;
	}
	
	public final float getTime() {
		return (float)time;
	}
	
	public final double getTimeD() {
		return time;
	}
	
	public final boolean isAtEnd() {
		return duration > 0 && time >= duration;
	}
	
	public void set(Timeline other) {
		time = other.time;
		duration = other.duration;
		dirty = true;
	}
	
	public final void setDuration(double duration) {
		if(this.duration != duration) {
			this.duration = duration;
			dirty = true;
		}
	}
	
	/**
	 * With a duration of zero or less, time is set to 0.
	 */
	public final void setProgression(float progression) {
		setTime(duration <= 0 ? 0 : duration * progression);
	}
	
	public final void setTime(double time) {
		if(this.time != time) {
			this.time = time;
			dirty = true;
		}
	}

	/**
	 * Increments time
	 * @param deltaMillis delta in millis
	 * @return true if dirty else false
	 */
	public final boolean update(long deltaMillis) {
		// Milliseconds become seconds, so 250 adds 0.25. Time is clamped to any non-negative
		// duration, and the dirty flag is returned and cleared, so a change is reported only once.
		double nextTime = this.time + (deltaMillis/1000D);
		
		//Limit to duration
		if(duration >= 0 && nextTime > duration) {
			nextTime = duration;
		}
		
		//Set time
		setTime(nextTime);
		
		//State
		boolean state = dirty;
		dirty = false;
		
		//Return state
		return state;
	}
}

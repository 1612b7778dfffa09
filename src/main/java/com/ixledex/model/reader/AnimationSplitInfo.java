/*
 * Describes one animation cut out of a longer joint motion, either by key indices or by key times.
 * Each constructor fills one of the two groups and sets the other to -1, and useIndex reports
 * which group is live.
 */
package com.ixledex.model.reader;

public class AnimationSplitInfo {
	public final String animationName;

	public final int startIndex;
	public final int endIndex;
	public final int loopIndex;

	public final float startTime;
	public final float endTime;
	public final float loopTime;

	public final float loopDuration;

	public AnimationSplitInfo (String animationName, float startTime, float endTime, float loopTime, float loopDuration) {
		this.animationName = animationName;

		this.startIndex = -1;
		this.endIndex = -1;
		this.loopIndex = -1;

		this.startTime = startTime;
		this.endTime = endTime;
		// A negative loop time falls back to the end, so endTime 2.5 with loopTime -1 loops from
		// 2.5.
		this.loopTime = loopTime < 0 ? endTime : loopTime;

		this.loopDuration = loopDuration;
	}

	public AnimationSplitInfo (String animationName, int startIndex, int endIndex, int loopIndex, float loopDuration) {
		this.animationName = animationName;

		this.startIndex = startIndex;
		this.endIndex = endIndex;
		// Same fallback for indices: a negative loopIndex becomes endIndex.
		this.loopIndex = loopIndex >= 0 ? loopIndex : endIndex;

		this.startTime = -1;
		this.endTime = -1;
		this.loopTime = -1;

		this.loopDuration = loopDuration;
	}

	public final boolean useIndex () {
		// Only the index pair is tested, so the time constructor's -1 indices make this false.
		return startIndex >= 0 && endIndex >= 0;
	}

	@Override
	public String toString () {
		return useIndex() ? String.format("%s %d %d %d %.2f\n", animationName, startIndex, endIndex, loopIndex, loopDuration)
			: String.format("%s %.2f %.2f %.2f %.2f\n", animationName, startTime, endTime, loopTime, loopDuration);
	}
}

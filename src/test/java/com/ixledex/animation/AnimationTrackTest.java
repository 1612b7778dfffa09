/*
 * Tests how AnimationTrack turns timeline seconds into clip time. Covered are speed keys and fixed
 * speeds, looping with a pause, a non-looping end, a start offset and weight keys. clip() builds
 * an Animation from start, end, loop point and loop duration. timeAt() sets a fresh Timeline to
 * the given seconds and asks the track for the clip time. The last tests cover Timeline.update
 * advancing in milliseconds up to its duration.
 */
package com.ixledex.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Percent;

import org.junit.Test;

public class AnimationTrackTest
{
	private static Animation clip(float start, float end, float loop, float loopDuration)
	{
		Animation clip = new Animation();
		clip.start = start;
		clip.end = end;
		clip.loop = loop;
		clip.loopDuration = loopDuration;
		return clip;
	}

	private static double timeAt(AnimationTrack track, Animation clip, double seconds)
	{
		Timeline timeline = new Timeline();
		timeline.setTime(seconds);
		return track.getTime(timeline, clip);
	}

	@Test
	public void speedKeysStretchTimeBothWays()
	{
		Animation clip = clip(0, 100, 0, 0);
		AnimationTrack track = new AnimationTrack();
		KeyFrame speed = new KeyFrame();
		speed.insert(0, new Percent(1));
		speed.insert(2, new Percent(3));
		track.setSpeed(speed);

		// speed rises linearly from 1 to 3 over two seconds, then stays at 3
		assertEquals(1.5, track.toAnimationTime(clip, 1), 1e-6);
		assertEquals(4, track.toAnimationTime(clip, 2), 1e-6);
		assertEquals(10, track.toAnimationTime(clip, 4), 1e-6);
		// toTimelineTime inverts toAnimationTime to within 1e-4 at every sampled time.
		for (double t : new double[] { 0.5, 1, 2, 3.5 })
			assertEquals(t, track.toTimelineTime(clip, track.toAnimationTime(clip, t)), 1e-4);

		track.setSpeed(0.5f);
		clip.speed = 2;
		// A track speed of 0.5 times a clip speed of 2 gives a factor of 1, so 3 s stays 3.
		assertEquals(3, track.toAnimationTime(clip, 3), 1e-6);
		// A fixed speed is the same at every time.
		assertEquals(0.5f, track.getSpeedAt(7), 0f);
	}

	@Test
	public void timelineTimeMapsIntoTheClipAndLoops()
	{
		Animation clip = clip(0, 10, 4, 1);
		AnimationTrack track = new AnimationTrack();
		track.useAnimation(clip);
		// A clip with a loop point leaves the track looping after useAnimation.
		assertTrue(track.isLoop());
		track.setLoopPause(2);

		// Up to end plus loopDuration (11 s), clip time equals timeline time.
		assertEquals(5, timeAt(track, clip, 5), 0);
		assertEquals(10.5, timeAt(track, clip, 10.5), 0);
		// past end + loopDuration, time restarts at the loop point after the pause
		assertEquals(6, timeAt(track, clip, 15), 1e-6);
		// From 13 s the clip runs 4 to 11 in 7 s, reaching 20 s, and 21 s falls in the next 2 s
		// pause, holding at 4.
		assertEquals(4, timeAt(track, clip, 21), 1e-6);

		track.setLoop(false);
		// Without looping, a time past the clip gives −1, and a clip time of −1 gives weight 0.
		assertEquals(-1, timeAt(track, clip, 12), 0);
		assertEquals(0f, track.getWeight(new Timeline(), -1), 0f);

		// an offset track has not started yet
		track.setTimeOffset(3);
		assertEquals(-1, timeAt(track, clip, 2), 0);
		// With an offset of 3, timeline 4 is clip time 4 − 3 = 1.
		assertEquals(1, timeAt(track, clip, 4), 1e-6);
	}

	@Test
	public void weightFollowsItsKeys()
	{
		AnimationTrack track = new AnimationTrack();
		KeyFrame weight = new KeyFramePercent();
		weight.insert(0, new Percent(0));
		weight.insert(2, new Percent(1));
		track.setWeight(weight);
		Timeline timeline = new Timeline();
		timeline.setTime(0.5);
		// Weight goes from 0 to 1 over 2 s, so at 0.5 s it is 0.25.
		assertEquals(0.25f, track.getWeight(timeline, 0.5), 1e-6f);
		// Past the last key, weight holds that key's value.
		assertEquals(1f, track.getWeightAt(5), 0f);
	}

	@Test
	public void timelineAdvancesUpToItsDuration()
	{
		Timeline timeline = new Timeline();
		timeline.setDuration(1);
		// The duration is 1 s: 400 ms advances and returns true, and 0 ms does not advance.
		assertTrue(timeline.update(400));
		assertFalse(timeline.update(0));
		assertTrue(timeline.update(800));
		// The next 800 ms would reach 1.2 s, but time clamps at the duration.
		assertEquals(1.0, timeline.getTimeD(), 0);
		assertTrue(timeline.isAtEnd());
		// At the end further updates do not advance and return false.
		assertFalse(timeline.update(100));
	}

	@Test
	public void loopingTrackHoldsAtTheLoopPointDuringThePause()
	{
		Animation clip = clip(0, 10, 4, 1);
		AnimationTrack track = new AnimationTrack();
		track.useAnimation(clip);
		track.setLoopPause(2);
		// separation is 11; until 13 the track holds at the loop point
		assertEquals(4, timeAt(track, clip, 12), 1e-6);
	}
}

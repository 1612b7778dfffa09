/*
 * Tests how KeyFramer merges its separate position and scale maps into one KeyFrame: one transform
 * key per distinct time across the channels, each channel interpolated at the other's times, a
 * lone pose moved to time zero, and null when there are no keys.
 */
package com.ixledex.model.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

import org.junit.Test;

public class KeyFramerTest {
	private static Vec3 positionAt(KeyFrame frame, float time) {
		Transform tr = new Transform();
		frame.getValue(tr, time);
		return tr.getPosition(new Vec3());
	}

	@Test
	public void mergesChannelsAtTheUnionOfTheirTimes() {
		// 3DS stores frame numbers; times are frame / 16
		KeyFramer framer = new KeyFramer();
		// Position keys every 5 frames from 0 to 100 give 21 times, with x alternating 0 and 5.
		for (int f = 0; f <= 100; f += 5)
			framer.posMap.put(f / 16f, new Vec3(f % 10, 0, 0));
		framer.sclMap.put(0f, new Vec3(1, 1, 1));
		framer.sclMap.put(33 / 16f, new Vec3(3, 3, 3));

		KeyFrame frame = framer.buildKeyFrame();
		// The 21 position times plus the scale time 33/16, which none of them share.
		assertEquals(22, frame.size());
		// the scale key's time takes the position between frames 30 (x 0) and 35 (x 5)
		assertEquals(3f, positionAt(frame, 33 / 16f).x, 1e-5f);
		Transform tr = new Transform();
		frame.getValue(tr, 40 / 16f);
		// 40/16 lies after the last scale key, and the scale there is still 3.
		assertEquals(3f, tr.getScale(new Vec3()).y, 1e-5f);
	}

	@Test
	public void aSinglePoseLandsAtTimeZero() {
		KeyFramer framer = new KeyFramer();
		assertNull(framer.buildKeyFrame());
		framer.posMap.put(2f, new Vec3(1, 2, 3));
		framer.sclMap.put(2f, new Vec3(2, 2, 2));

		KeyFrame frame = framer.buildKeyFrame();
		assertEquals(1, frame.size());
		assertEquals(0f, frame.getTimeAt(0), 0f);
		assertEquals(2f, positionAt(frame, 0).y, 0f);
	}
}

/*
 * Round-trips an Animation through the engine's little-endian byte streams and checks that name,
 * timing, speed and morph names come back. The name and morph names are written against a string
 * table and read back against the same strings in the same order.
 */
package com.ixledex.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.util.Array;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Set;

import org.junit.Test;

public class AnimationTest
{
	@Test
	public void clipSurvivesAWriteAndRead() throws IOException
	{
		Animation clip = new Animation();
		clip.name = "walk";
		clip.start = 1;
		clip.end = 11;
		clip.loop = 4;
		clip.loopDuration = 0.5f;
		clip.speed = 2;
		clip.morphMotions.add("blink");
		clip.morphMotions.add("smile");

		// write gets the table as an Array and read gets it as a String[] of the same order, so
		// the strings shared between them must match.
		Array strings = new Array();
		strings.add("smile");
		strings.add("walk");
		strings.add("blink");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ByteOutputStream out = new ByteOutputStream(bytes, ByteOrder.LITTLE_ENDIAN);
		clip.write(out, strings);
		out.close();
		Animation read = Animation.read(new ByteInputStream(new ByteArrayInputStream(bytes.toByteArray()), ByteOrder.LITTLE_ENDIAN, false),
				new String[] { "smile", "walk", "blink" });

		assertEquals("walk", read.name);
		// The length is end minus start, 11 − 1 = 10.
		assertEquals(10f, read.getLength(), 0f);
		assertEquals(4f, read.getLoopTime(), 0f);
		// The 7.5 comes from end 11 minus loop point 4 plus loopDuration 0.5.
		assertEquals(7.5f, read.getLengthInLoop(), 0f);
		assertEquals(2f, read.speed, 0f);
		// The clip had no skeleton motion set, and none comes back.
		assertNull(read.skeletonMotion);
		assertEquals(Set.of("blink", "smile"), read.morphMotions);
	}
}

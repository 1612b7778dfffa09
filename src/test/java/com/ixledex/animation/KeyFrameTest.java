/*
 * Tests KeyFrame, a time-sorted list of keys holding IData values such as Percent and Transform.
 * Between keys a frame interpolates linearly, and outside them it holds the end value. The tests
 * cover insert order and refusal of duplicate times, key ranges, compress against a caller's rule,
 * sampling new keys with insertTimes, and reuse after compress. roundTrip writes a frame to
 * little-endian bytes with KeyFrame.write and reads it back with KeyFrame.read, optionally naming
 * the value type.
 */
package com.ixledex.animation;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class KeyFrameTest
{
	/**
	 * The arguments are flat time/value pairs, so an even count is expected.
	 */
	private static KeyFrame percents(KeyFrame frame, float... timeValuePairs)
	{
		for (int i = 0; i < timeValuePairs.length; i += 2)
			frame.insert(timeValuePairs[i], new Percent(timeValuePairs[i+1]));
		return frame;
	}

	private static float valueAt(KeyFrame frame, float time)
	{
		Percent p = new Percent();
		frame.getValue(p, time);
		return p.get();
	}

	private static List<Float> times(KeyFrame frame)
	{
		List<Float> list = new ArrayList<Float>();
		// Iterating a frame yields its KeyData in time order.
		for (Object key : frame)
			list.add(((KeyData)key).time);
		return list;
	}

	/**
	 * Subclasses such as KeyFramePercent and KeyFrameTransform are passed with a null type. Plain
	 * KeyFrame needs the value class named.
	 */
	private static KeyFrame roundTrip(KeyFrame frame, Class type) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ByteOutputStream out = new ByteOutputStream(bytes, ByteOrder.LITTLE_ENDIAN);
		KeyFrame.write(out, frame, type);
		out.close();
		return KeyFrame.read(new ByteInputStream(new ByteArrayInputStream(bytes.toByteArray()), ByteOrder.LITTLE_ENDIAN, false));
	}

	@Test
	public void interpolatesBetweenKeysAndHoldsBeyondThem()
	{
		// inserted out of order: the frame keeps them sorted
		KeyFrame frame = percents(new KeyFrame(), 4, 1, 0, 0, 2, 0.5f);
		assertEquals(List.of(0f, 2f, 4f), times(frame));

		// Between the keys 0→0.5 over 0..2 the value at 1 is 0.25, and between 0.5→1 over 2..4 the
		// value at 3 is 0.75.
		assertEquals(0.25f, valueAt(frame, 1), 1e-6f);
		assertEquals(0.75f, valueAt(frame, 3), 1e-6f);
		assertEquals(0f, valueAt(frame, -5), 0f);
		assertEquals(1f, valueAt(frame, 9), 0f);

		KeyRange range = new KeyRange();
		// At time 3 the surrounding keys are index 1 (time 2) and index 2 (time 4), with t = (3 −
		// 2) / (4 − 2) = 0.5.
		frame.getKeyRange(range, 3);
		assertEquals(1, range.getPreviousID());
		assertEquals(2, range.getNextID());
		assertEquals(0.5f, range.getT(), 0f);
		frame.getKeyRange(range, 2);
		// A time that hits a key exactly gives that key as a single value.
		assertEquals(1, range.getSingleValueID());
	}

	@Test
	public void insertRefusesASecondKeyAtTheSameTime()
	{
		KeyFrame frame = percents(new KeyFramePercent(), 0, 0, 1, 1);
		// A duplicate time returns −1 and keeps the old value, while a new time returns the index
		// it landed at.
		assertEquals(-1, frame.insert(1, new Percent(5)));
		assertEquals(1f, valueAt(frame, 1), 0f);
		assertEquals(1, frame.insert(0.5f, new Percent(2)));
		assertEquals(2f, valueAt(frame, 0.5f), 0f);
	}

	@Test
	public void compressDropsOnlyKeysTheRuleAccepts()
	{
		final float tolerance = 0.01f;
		KeyFrame.ICompressorRule rule = new KeyFrame.ICompressorRule()
		{
			public boolean isCompress(IData current, IData interpolated)
			{
				return Math.abs(((Percent)current).get() - ((Percent)interpolated).get()) <= tolerance;
			}
		};
		// 0..3 on a line, a peak at 4, then a flat end
		KeyFrame frame = percents(new KeyFramePercent(), 0, 0, 1, 1, 2, 2, 3, 3.005f, 4, 8, 5, 2, 6, 2, 7, 2);
		KeyFrame original = frame.clone();

		// Times 1 and 2 lie on the line from 0 to 3.005, off by at most about 0.0017, and 6 lies
		// on the flat 2 between 5 and 7. That makes 3 drops, while the peak at 4 and its
		// neighbours stay.
		assertEquals(3, frame.compress(rule));
		assertEquals(List.of(0f, 3f, 4f, 5f, 7f), times(frame));
		for (float t = 0; t <= 7; t += 0.25f)
			assertEquals(valueAt(original, t), valueAt(frame, t), tolerance);

		// two equal keys become one constant key
		KeyFrame flat = percents(new KeyFrame(), 0, 1, 5, 1);
		// Two keys of the same value compress to a single constant key.
		assertEquals(1, flat.compress(rule));
		assertEquals(1, flat.size());
	}

	@Test
	public void keysSurviveAWriteAndRead() throws IOException
	{
		// A plain frame with type Percent reads back as KeyFrame; halfway from 0.5 to 1 gives
		// 0.75.
		KeyFrame plain = roundTrip(percents(new KeyFrame(), 0, 0.5f, 2, 1), Percent.class);
		assertEquals(KeyFrame.class, plain.getClass());
		assertEquals(0.75f, valueAt(plain, 1), 1e-6f);

		// The subclass is restored from the bytes, and time 2, halfway between values 2 and 4,
		// gives 3.
		KeyFrame packed = roundTrip(percents(new KeyFramePercent(), 1, 2, 3, 4), null);
		assertEquals(KeyFramePercent.class, packed.getClass());
		assertEquals(List.of(1f, 3f), times(packed));
		assertEquals(3f, valueAt(packed, 2), 1e-6f);

		Transform a = new Transform().setPosition(new Vec3(0, 0, 0));
		Transform b = new Transform().setPosition(new Vec3(2, 4, 6));
		KeyFrame transforms = new KeyFrameTransform();
		transforms.insert(0, a);
		transforms.insert(1, b);
		KeyFrame read = roundTrip(transforms, null);
		assertEquals(KeyFrameTransform.class, read.getClass());
		Transform mid = new Transform();
		read.getValue(mid, 0.5f);
		// Halfway between y = 0 and y = 4 gives 2.
		assertEquals(2f, mid.getPosition(new Vec3()).y, 1e-5f);

		KeyFrame objects = new KeyFrame();
		objects.insert(0, a);
		objects.insert(1, b);
		// getValueAt takes a key index, here the second key, which must equal b after the trip.
		assertEquals(b, roundTrip(objects, Transform.class).getValueAt(1));
	}

	@Test
	public void insertTimesAddsSampledKeysInTimeOrder()
	{
		KeyFrame frame = percents(new KeyFramePercent(), 1, 10, 3, 30, 5, 50);
		// Only 0, 2 and 6 are new, since time 3 already has a key, so 3 keys are added.
		assertEquals(3, frame.insertTimes(new TreeSet<Float>(List.of(0f, 2f, 3f, 6f))));
		assertEquals(List.of(0f, 1f, 2f, 3f, 5f, 6f), times(frame));
		// New keys take the curve's value at their time: 10 held before the first key, 20 halfway
		// between 10 and 30, and 50 held after the last. The indices here are key positions.
		assertEquals(10f, ((Percent)frame.getValueAt(0)).get(), 0f);
		assertEquals(20f, ((Percent)frame.getValueAt(2)).get(), 1e-5f);
		assertEquals(50f, ((Percent)frame.getValueAt(5)).get(), 0f);
	}

	@Test(expected = IOException.class)
	public void writeRejectsAnUnknownValueType() throws IOException
	{
		// String is no known value type, so write throws.
		roundTrip(percents(new KeyFrame(), 0, 1), String.class);
	}

	@Test
	public void keysCanBeAddedAgainAfterCompressShrankTheFrame()
	{
		KeyFrame frame = percents(new KeyFramePercent(), 0, 0, 1, 1, 2, 2, 3, 3, 4, 4);
		// With exact equality, keys 1, 2 and 3 lie on the line from 0 to 4 and are dropped,
		// leaving 2 keys.
		assertEquals(3, frame.compress((current, interpolated) -> ((Percent)current).get() == ((Percent)interpolated).get()));
		// four keys back take the frame past its size before compress
		percents(frame, 5, 5, 6, 6, 7, 7, 8, 0);
		assertEquals(List.of(0f, 4f, 5f, 6f, 7f, 8f), times(frame));
		// Time 2 now interpolates between 0 and 4 and still gives 2.
		assertEquals(2f, valueAt(frame, 2), 1e-6f);
		// Between 7 (value 7) and 8 (value 0), the value at 7.5 is 3.5.
		assertEquals(3.5f, valueAt(frame, 7.5f), 1e-6f);
	}
}

/*
 * Writes a three-entry `TransformArray` to little-endian bytes, reads it back with the same byte
 * order and compares each entry. It also checks that a copy one byte short fails to read.
 */
package com.ixledex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.TransformArray;
import com.ixledex.math.Vec3;

public class BinaryRoundTripTest
	{
	
	@Test
	public void transformArrayComesBackFromItsBytes() throws IOException
		{
		// Entry 0 keeps its default transform and entry 1 has position and rotation. Entry 2 is
		// the only one with a scale, so the array covers all three cases.
		final TransformArray array = new TransformArray(3);
		// 0.6² + 0.8² = 1, so the quaternion is a unit rotation.
		array.set(1, new Transform().setPosition(new Vec3(1.0f, 2.0f, 3.0f)).setRotation(new Quat(0.0f, 0.6f, 0.0f, 0.8f)));
		array.set(2, new Transform().setScale(new Vec3(2.0f, 2.0f, 0.5f)));
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		array.write(new ByteOutputStream(bytes, ByteOrder.LITTLE_ENDIAN));
		
		final TransformArray back = TransformArray.read(new ByteInputStream(new ByteArrayInputStream(bytes.toByteArray()), ByteOrder.LITTLE_ENDIAN, false));
		assertEquals(3, back.length);
		for (int i = 0; i < 3; i++)
			{
			assertEquals(array.get(i, new Transform()), back.get(i, new Transform()));
			// Beyond equal values, whether an entry has a scale must survive the round trip.
			assertEquals(array.get(i, new Transform()).hasScale(), back.get(i, new Transform()).hasScale());
			}
		
		// a truncated copy fails
		try
			{
			// Dropping the last byte must make `read` throw `IOException` rather than return a
			// partial array.
			TransformArray.read(new ByteInputStream(new ByteArrayInputStream(Arrays.copyOf(bytes.toByteArray(), bytes.size() - 1)), ByteOrder.LITTLE_ENDIAN, false));
			fail();
			}
		catch (IOException e)
			{
			}
		}
	
	}

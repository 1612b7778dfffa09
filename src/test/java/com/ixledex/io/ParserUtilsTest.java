/*
 * Round-trips floats, hex ints and enums through the matching `ParserUtils` write and parse
 * methods. It also checks list separators, empty input, two-part vectors, colour defaults and
 * rejection of malformed vectors.
 */
package com.ixledex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.ixledex.math.Color4;
import com.ixledex.math.Vec2i;

public class ParserUtilsTest
	{
	
	@Test
	public void readsWhatItWritesAndBothListSeparators()
		{
		assertArrayEquals(new float[] { 1.0f, -0.5f, 2.0f }, ParserUtils.parseFloats(ParserUtils.writeFloats(new float[] { 1.0f, -0.5f, 2.0f })), 0.0f);
		// Spaces, commas and tabs all separate values, and surrounding whitespace is ignored.
		assertArrayEquals(new int[] { 1, 2, 3 }, ParserUtils.parseInts(" 1 2,\t3 "));
		assertEquals(0, ParserUtils.parseInts("").length);
		// 0x80000001 is a negative int, so the hex round trip must keep the sign bit.
		assertEquals(0x80000001, ParserUtils.parseHexInt(ParserUtils.writeHexInt(0x80000001)));
		// Hex text without a prefix is accepted.
		assertEquals(0x2601, ParserUtils.parseHexInt("2601"));
		final Enum[] units = { TimeUnit.SECONDS, TimeUnit.DAYS };
		assertArrayEquals(units, (TimeUnit[])ParserUtils.parseEnums(TimeUnit.class, ParserUtils.writeEnums(units)));
		final Vec2i size = ParserUtils.parseVec2i("100,-1");
		assertEquals(-1, size.y);
		// A colour with three components gets an alpha of 1.
		assertEquals(1.0f, ParserUtils.parseColor4("1 0 0").a, 0.0f);
		}
	
	@Test
	public void rejectsMalformedValues()
		{
		// Too many parts or a part that is not a number must both throw `NumberFormatException`.
		for (String value : new String[] { "1,2,3", "x,1" })
			{
			try
				{
				ParserUtils.parseVec2i(value);
				fail(value);
				}
			catch (NumberFormatException e)
				{
				}
			}
		}
	
	}

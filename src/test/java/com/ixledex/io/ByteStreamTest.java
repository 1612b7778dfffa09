/*
 * Writes an int, chars, floats and a NUL-padded byte field through `ByteOutputStream` in
 * big-endian order and reads them back in the same order with `ByteInputStream`. A second test
 * checks little-endian `seek` and `toInts`.
 */
package com.ixledex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ByteStreamTest
	{
	
	@Test
	public void valuesComeBackInTheWrittenOrder() throws IOException
		{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ByteOutputStream out = new ByteOutputStream( bytes, ByteOrder.BIG_ENDIAN );
		out.writeInt( 0x01020304 );
		// The second char is non-ASCII, so the char encoding must keep more than one byte.
		out.writeChars( "hé".toCharArray(), 0, 2 );
		out.writeFloats( new float[] { 1.5f, -2f }, 0, 2 );
		// Five bytes with a NUL at index 2, followed by two padding bytes.
		out.writeBytes( "ab\0zz".getBytes( StandardCharsets.UTF_8 ), 0, 5 );
		// With big-endian order, the most significant byte 0x01 comes first.
		assertEquals( 1, bytes.toByteArray()[0] );
		
		final ByteInputStream in = new ByteInputStream( new ByteArrayInputStream( bytes.toByteArray() ), ByteOrder.BIG_ENDIAN, false );
		assertEquals( 0x01020304, in.readInt() );
		final char[] chars = new char[2];
		in.readChars( chars, 0, 2 );
		assertEquals( "hé", new String( chars ) );
		final float[] floats = new float[2];
		in.readFloats( floats, 0, 2 );
		assertArrayEquals( new float[] { 1.5f, -2f }, floats, 0f );
		// All five bytes are consumed, and the string stops at the first NUL, giving "ab".
		assertEquals( "ab", in.readStringNullTerminatedFixedLength( 5 ) );
		}
	
	@Test( expected = IOException.class )
	public void seekGoesForwardOnly() throws IOException
		{
		final ByteInputStream in = new ByteInputStream( new ByteArrayInputStream( new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 } ), ByteOrder.LITTLE_ENDIAN, false );
		// `seek` moves to absolute offset 4, so the next byte read is 5.
		in.seek( 4 );
		assertEquals( 5, in.readByte() );
		// In little-endian order the bytes 5, 6, 7, 8 form 0x08070605.
		assertArrayEquals( new int[] { 0x08070605 }, in.toInts( new byte[] { 5, 6, 7, 8 } ) );
		// The position is now 5, and seeking back to 2 must throw the expected `IOException`.
		in.seek( 2 );
		}
	
	}

package com.ixledex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ByteStreamTest
	{
	
	@Test
	public void readsBackWhatIsWrittenInBothByteOrders() throws IOException
		{
		for (ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN })
			{
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			final ByteOutputStream out = new ByteOutputStream(data, order);
			out.writeByte((byte)-2);
			out.writeShort((short)-1234);
			out.writeInt(0x12345678);
			out.writeFloat(-1.5f);
			out.writeBytes("xabcx".getBytes(StandardCharsets.UTF_8), 1, 3);
			out.writeChars(new char[] { 'h', '\u00e9' }, 0, 2);
			out.writeFloats(new float[] { 1.0f, 2.5f, 3.0f }, 1, 2);
			out.writeInts(new int[] { 7, -8 }, 0, 2);
			out.writeBytes("name\0\0\0\0id\0".getBytes(StandardCharsets.UTF_8), 0, 11);
			out.close();
			
			final ByteInputStream in = new ByteInputStream(new ByteArrayInputStream(data.toByteArray()), order);
			assertEquals(-2, in.readByte());
			assertEquals(-1234, in.readShort());
			assertEquals(0x12345678, in.readInt());
			assertEquals(-1.5f, in.readFloat(), 0.0f);
			assertEquals("abc", in.readString(3));
			final char[] chars = new char[2];
			in.readChars(chars, 0, 2);
			assertArrayEquals(new char[] { 'h', '\u00e9' }, chars);
			final float[] floats = new float[3];
			in.readFloats(floats, 1, 2);
			assertArrayEquals(new float[] { 0.0f, 2.5f, 3.0f }, floats, 0.0f);
			final byte[] ints = new byte[8];
			in.readBytes(ints, 0, 8);
			assertArrayEquals(new int[] { 7, -8 }, in.toInts(ints));
			assertEquals("name", in.readStringNullTerminatedFixedLength(8));
			assertEquals("id", in.readStringNullTerminatedVarLength(16, StandardCharsets.UTF_8));
			try
				{
				in.readInt();
				fail();
				}
			catch (EOFException e)
				{
				}
			}
		}
	
	}

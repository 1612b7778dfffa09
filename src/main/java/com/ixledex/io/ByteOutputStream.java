package com.ixledex.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Binary writer with a byte order, the native one unless given (as ByteInputStream reads it).
 * Nothing is held back: each value reaches the wrapped stream when written.
 */
public final class ByteOutputStream
{
	private final OutputStream out;
	private final ByteBuffer scratch;
	
	public ByteOutputStream(OutputStream out)
	{
		this(out, ByteOrder.nativeOrder());
	}
	
	/**
	 * Opens the stream for writing.
	 */
	public ByteOutputStream(Stream out, ByteOrder order)
	{
		this(out.openOut(), order);
	}
	
	public ByteOutputStream(OutputStream out, ByteOrder order)
	{
		this.out = out;
		this.scratch = ByteBuffer.allocate(1024).order(order);
	}
	
	/**
	 * Makes room for size more bytes in the scratch buffer.
	 */
	private final ByteBuffer room(int size) throws IOException
	{
		if (scratch.remaining() < size)
			flush();
		return scratch;
	}
	
	private final void flush() throws IOException
	{
		out.write(scratch.array(), 0, scratch.position());
		scratch.clear();
	}
	
	public final void writeByte(byte b) throws IOException
	{
		out.write(b);
	}
	
	public final void writeShort(short s) throws IOException
	{
		room(2).putShort(s);
		flush();
	}
	
	public final void writeInt(int i) throws IOException
	{
		room(4).putInt(i);
		flush();
	}
	
	public final void writeFloat(float f) throws IOException
	{
		room(4).putFloat(f);
		flush();
	}
	
	public final void writeBytes(byte[] b, int offset, int length) throws IOException
	{
		out.write(b, offset, length);
	}
	
	public final void writeChars(char[] c, int offset, int length) throws IOException
	{
		for (int i = offset; i < offset + length; i++)
			room(2).putChar(c[i]);
		flush();
	}
	
	public final void writeFloats(float[] f, int offset, int length) throws IOException
	{
		for (int i = offset; i < offset + length; i++)
			room(4).putFloat(f[i]);
		flush();
	}
	
	public final void writeInts(int[] v, int offset, int length) throws IOException
	{
		for (int i = offset; i < offset + length; i++)
			room(4).putInt(v[i]);
		flush();
	}
	
	public final void close() throws IOException
	{
		out.close();
	}
}

package com.ixledex.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Binary reader with a byte order. It counts the bytes it reads, so seek can move forward to an
 * offset from where the reading began.
 */
public final class ByteInputStream
{
	private InputStream in;
	/** the source that open() opens, or null when an open InputStream was given */
	private final Stream stream;
	private final ByteBuffer scratch;
	/** true when the wrapped stream's available() is its whole remaining size */
	private final boolean knownSize;
	private long position;
	
	/**
	 * A reader of the stream in the native byte order; nothing is read before open().
	 */
	public ByteInputStream(Stream stream)
	{
		this(stream, ByteOrder.nativeOrder());
	}
	
	public ByteInputStream(Stream stream, ByteOrder order)
	{
		this(null, order, false, stream);
	}
	
	public ByteInputStream(InputStream in, ByteOrder order, boolean knownSize)
	{
		this(in, order, knownSize, null);
	}
	
	private ByteInputStream(InputStream in, ByteOrder order, boolean knownSize, Stream stream)
	{
		this.in = in;
		this.stream = stream;
		this.scratch = ByteBuffer.allocate(1024).order(order);
		this.knownSize = knownSize;
	}
	
	/**
	 * Reads the whole remaining content of the stream. The stream is left open.
	 */
	public static final byte[] readFully(InputStream in) throws IOException
	{
		return readRemaining(in, 8192);
	}
	
	private static final byte[] readRemaining(InputStream in, int sizeHint) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(sizeHint, 32));
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) >= 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
	
	/**
	 * Opens the source stream; a reader made from an InputStream is open already.
	 */
	public final void open()
	{
		if (stream != null)
			in = stream.open();
	}
	
	public final InputStream getInputStream()
	{
		return in;
	}
	
	/**
	 * Reads the remaining bytes.
	 */
	public final byte[] readFully() throws IOException
	{
		byte[] data = readRemaining(in, knownSize ? in.available() : 8192);
		position += data.length;
		return data;
	}
	
	/**
	 * Reads exactly size bytes into the scratch buffer, which is then ready to get them.
	 */
	private final ByteBuffer fill(int size) throws IOException
	{
		scratch.clear();
		readBytes(scratch.array(), 0, size);
		scratch.limit(size);
		return scratch;
	}
	
	public final void readBytes(byte[] b, int offset, int length) throws IOException
	{
		int done = 0;
		while (done < length)
		{
			int n = in.read(b, offset + done, length - done);
			if (n < 0)
				throw new EOFException();
			done += n;
		}
		position += length;
	}
	
	public final byte readByte() throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		position++;
		return (byte)b;
	}
	
	public final short readShort() throws IOException
	{
		return fill(2).getShort();
	}
	
	public final int readInt() throws IOException
	{
		return fill(4).getInt();
	}
	
	public final long readLong() throws IOException
	{
		return fill(8).getLong();
	}
	
	public final float readFloat() throws IOException
	{
		return fill(4).getFloat();
	}
	
	public final double readDouble() throws IOException
	{
		return fill(8).getDouble();
	}
	
	public final void readChars(char[] c, int offset, int length) throws IOException
	{
		for (int i = offset; i < offset + length; i++)
			c[i] = fill(2).getChar();
	}
	
	public final void readShorts(short[] s, int offset, int length) throws IOException
	{
		for (int i = offset; i < offset + length; i++)
			s[i] = fill(2).getShort();
	}
	
	public final void readFloats(float[] f, int offset, int length) throws IOException
	{
		for (int i = offset; i < offset + length; i++)
			f[i] = fill(4).getFloat();
	}
	
	/**
	 * Reads length bytes as UTF-8 text.
	 */
	public final String readString(int length) throws IOException
	{
		byte[] b = new byte[length];
		readBytes(b, 0, length);
		return new String(b, StandardCharsets.UTF_8);
	}
	
	/**
	 * Reads a field of exactly length bytes holding text ended by a 0 byte (or filling the field).
	 */
	public final String readStringNullTerminatedFixedLength(int length) throws IOException
	{
		byte[] b = new byte[length];
		readBytes(b, 0, length);
		int end = 0;
		while (end < length && b[end] != 0)
			end++;
		return new String(b, 0, end, StandardCharsets.UTF_8);
	}
	
	/**
	 * Reads bytes up to and including a 0 byte, at most maxLength of them.
	 */
	public final String readStringNullTerminatedVarLength(int maxLength, Charset charset) throws IOException
	{
		byte[] b = new byte[maxLength];
		int end = 0;
		byte c;
		while (end < maxLength && (c = readByte()) != 0)
			b[end++] = c;
		return new String(b, 0, end, charset);
	}
	
	/**
	 * Moves forward to offset, counted from where this reader began. The wrapped stream can't go
	 * back, so an offset already passed is an error.
	 */
	public final void seek(int offset) throws IOException
	{
		if (offset < position)
			throw new IOException("Can't seek back to " + offset + " from " + position);
		while (position < offset)
		{
			long n = in.skip(offset - position);
			if (n <= 0)
			{
				readByte();
				continue;
			}
			position += n;
		}
	}
	
	private final ByteBuffer wrap(byte[] data)
	{
		return ByteBuffer.wrap(data).order(scratch.order());
	}
	
	/**
	 * The to* methods decode a whole byte array in this reader's byte order.
	 */
	public final int[] toInts(byte[] data)
	{
		int[] result = new int[data.length / 4];
		wrap(data).asIntBuffer().get(result);
		return result;
	}
	
	public final long[] toLongs(byte[] data)
	{
		long[] result = new long[data.length / 8];
		wrap(data).asLongBuffer().get(result);
		return result;
	}
	
	public final float[] toFloats(byte[] data)
	{
		float[] result = new float[data.length / 4];
		wrap(data).asFloatBuffer().get(result);
		return result;
	}
	
	public final double[] toDoubles(byte[] data)
	{
		double[] result = new double[data.length / 8];
		wrap(data).asDoubleBuffer().get(result);
		return result;
	}
	
	public final void close() throws IOException
	{
		in.close();
	}
}

/*
 * Hands out short-lived native-order NIO views carved one after another from a single static
 * direct byte buffer. Each use call advances the shared position by the bytes it needs. push and
 * pop bracket a scope by saving and restoring that position so the space can be reused, and rewind
 * restarts from offset zero. When too little space remains, the buffer is replaced by a larger
 * one.
 */
package com.ixledex.memory;

import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class BufferPool {
	private static ByteBuffer buffer = MemoryAllocator.newByteBuffer(1024);
	
	private BufferPool() {}
	
	/**
	 * The new buffer keeps the old position but none of the old bytes, and views handed out
	 * earlier still point into the old buffer. For example, position 1000, capacity 1024 and
	 * required 40 give a new capacity of 1000 + max(40, 64) = 1064.
	 */
	private static final void ensureCapacity(int requiredRemaining) {
		if (buffer.remaining() < requiredRemaining) {
			int startPosition = buffer.position();
			int newCapacity = startPosition + MathFunc.max(requiredRemaining, 64);
			buffer = MemoryAllocator.newByteBuffer(newCapacity);
			((Buffer)buffer).position(startPosition);
		}
	}
	
	/**
	 * Positions saved by push, restored newest first by pop.
	 */
	private static final Array positionStack = new Array();
	
	public static final int getMemoryUsage() {
		return buffer.capacity();
	}
	
	public static final void pop() {
		if (positionStack.isEmpty()) {
			throw new IllegalStateException();
		}
		int position = (Integer)positionStack.removeLast();
		
		((Buffer)buffer).position(position);
	}
	
	public static final void push() {
		positionStack.add(buffer.position());
	}
	
	/**
	 * Sets position to 0 and limit to capacity but leaves the position stack as it is, so later
	 * allocations overlap views handed out before.
	 */
	public static final void rewind() {
		((Buffer)buffer).clear();
		((Buffer)buffer).rewind();
	}
	
	public static final ByteBuffer useByteBuffer(final int requiredRemaining) {
		ensureCapacity(requiredRemaining);
		int limitedTo = buffer.position() + requiredRemaining;
		((Buffer)buffer).limit(limitedTo);
		// A slice of a ByteBuffer starts big-endian, hence the order call. The typed views below
		// take the buffer's native order instead.
		ByteBuffer slice = buffer.slice();
		slice.order(ByteOrder.nativeOrder());
		((Buffer)buffer).limit(buffer.capacity());
		((Buffer)buffer).position(limitedTo);
		return slice;
	}
	
	public static final DoubleBuffer useDoubleBuffer(final int size) {
		// Eight bytes per double, so size 4 reserves 32 bytes.
		int requiredRemaining = size << 3;
		ensureCapacity(requiredRemaining);
		int limitedTo = buffer.position() + requiredRemaining;
		((Buffer)buffer).limit(limitedTo);
		DoubleBuffer doubleBuffer = buffer.asDoubleBuffer();
		((Buffer)buffer).limit(buffer.capacity());
		((Buffer)buffer).position(limitedTo);
		return doubleBuffer;
	}

	public static final FloatBuffer useFloatBuffer(final int size) {
		int requiredRemaining = size << 2;
		ensureCapacity(requiredRemaining);
		int limitedTo = buffer.position() + requiredRemaining;
		((Buffer)buffer).limit(limitedTo);
		FloatBuffer floatBuffer = buffer.asFloatBuffer();
		((Buffer)buffer).limit(buffer.capacity());
		((Buffer)buffer).position(limitedTo);
		return floatBuffer;
	}
	
	public static final IntBuffer useIntBuffer(final int size) {
		int requiredRemaining = size << 2;
		ensureCapacity(requiredRemaining);
		int limitedTo = buffer.position() + requiredRemaining;
		((Buffer)buffer).limit(limitedTo);
		IntBuffer intBuffer = buffer.asIntBuffer();
		((Buffer)buffer).limit(buffer.capacity());
		((Buffer)buffer).position(limitedTo);
		return intBuffer;
	}
	
	public static final ShortBuffer useShortBuffer(final int size) {
		int requiredRemaining = size << 1;
		ensureCapacity(requiredRemaining);
		int limitedTo = buffer.position() + requiredRemaining;
		((Buffer)buffer).limit(limitedTo);
		ShortBuffer shortBuffer = buffer.asShortBuffer();
		((Buffer)buffer).limit(buffer.capacity());
		((Buffer)buffer).position(limitedTo);
		return shortBuffer;
	}
	
	/**
	 * String.getBytes uses the platform default charset, and the rewind leaves the view ready to
	 * read from 0.
	 */
	public static final ByteBuffer wrap(final String value) {
		byte[] bytes = value.getBytes();
		ByteBuffer byteBuffer = useByteBuffer(bytes.length);
		byteBuffer.put(bytes);
		((Buffer)byteBuffer).rewind();
		return byteBuffer;
	}
	
	/**
	 * Writes from the view's current position without reserving new pool space, then rewinds it.
	 */
	public static final FloatBuffer wrap(final FloatBuffer floatBuffer, final float value[]) {
		floatBuffer.put(value);
		((Buffer)floatBuffer).rewind();
		return floatBuffer;
	}
	
	public static final FloatBuffer wrap(final float value[]) {
		FloatBuffer floatBuffer = useFloatBuffer(value.length);
		floatBuffer.put(value);
		((Buffer)floatBuffer).rewind();
		return floatBuffer;
	}
	
	public static final IntBuffer wrap(final int value) {
		IntBuffer intBuffer = useIntBuffer(1);
		intBuffer.put(value);
		((Buffer)intBuffer).rewind();
		return intBuffer;
	}
	
	public static final IntBuffer wrap(final int[] value) {
		IntBuffer intBuffer = useIntBuffer(value.length);
		intBuffer.put(value);
		((Buffer)intBuffer).rewind();
		return intBuffer;
	}
}

/*
 * Keeps per-thread free lists of math and bounding-box objects, and creates direct, native-order
 * NIO buffers. Each alloc method pops an instance from the calling thread's pool and constructs a
 * new one only when the pop yields null. The matching free method pushes an instance onto the
 * calling thread's pool, so an object freed on another thread lands in that thread's pool. The
 * buffer factories size a direct byte buffer with the SIZEOF constants and return a typed view of
 * it.
 */
package com.ixledex.memory;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.visibility.Box;

import app.render.ThreadLocalScratch;
import app.render.Stack16By8Pool;
import app.render.Stack2By4Pool;
import app.render.Stack16By8AltPool;
import app.render.Stack16By4Pool;
import app.render.Stack16By4AltPool;
import app.render.Stack8By4Pool;
import app.render.ObjectStack;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

public final class MemoryAllocator {
	/**
	 * Each pool is a ThreadLocal whose value is used as an ObjectStack, so threads never share
	 * pooled instances.
	 */
	private static final ThreadLocal vec2Pool = new ThreadLocalScratch();
	private static final ThreadLocal vec3Pool = new Stack16By8Pool();
	private static final ThreadLocal vec4Pool = new Stack2By4Pool();
	
	private static final ThreadLocal quatPool = new Stack16By8AltPool();
	private static final ThreadLocal transformPool = new Stack16By4Pool();
	private static final ThreadLocal mat4x4Pool = new Stack16By4AltPool();
	private static final ThreadLocal boxPool = new Stack8By4Pool();
	
	/**
	 * This method does not reset a reused instance, so it may still hold values from its last
	 * user.
	 */
	public static final Box allocBox() {
		Box result = (Box)((ObjectStack)boxPool.get()).pop();
		if (result == null) {
			// An empty pool falls back to Box.empty() rather than a constructor.
			result = Box.empty();
		}
		return result;
	}
	
	public static final Mat4x4 allocMat() {
		Mat4x4 result = (Mat4x4)((ObjectStack)mat4x4Pool.get()).pop();
		if (result == null) {
			result = new Mat4x4();
		}
		return result;
	}
	
	public static final Quat allocQuat() {
		Quat result = (Quat)((ObjectStack)quatPool.get()).pop();
		if (result == null) {
			result = new Quat();
		}
		return result;
	}
	
	public static final Transform allocTransform() {
		Transform instance = (Transform)((ObjectStack)transformPool.get()).pop();
		return instance != null ? instance : new Transform();
	}
	
	public static final Vec2 allocVec2() {
		Vec2 result = (Vec2)((ObjectStack)vec2Pool.get()).pop();
		if (result == null) {
			result = new Vec2();
		}
		return result;
	}
	
	public static final Vec3 allocVec3() {
		Vec3 result = (Vec3)((ObjectStack)vec3Pool.get()).pop();
		if (result == null) {
			result = new Vec3();
		}
		return result;
	}
	
	public static final Vec4 allocVec4() {
		Vec4 result = (Vec4)((ObjectStack)vec4Pool.get()).pop();
		if (result == null) {
			result = new Vec4();
		}
		return result;
	}
	
	/**
	 * The caller must stop using the instance after freeing it, since a later alloc on this thread
	 * may return it.
	 */
	public static final void free(final Mat4x4 instance) {
		((ObjectStack)mat4x4Pool.get()).push(instance);
	}
	
	public static final void free(final Quat instance) {
		((ObjectStack)quatPool.get()).push(instance);
	}
	
	public static final void free(final Transform instance) {
		((ObjectStack)transformPool.get()).push(instance);
	}
	
	public static final void free(final Vec2 vec) {
		((ObjectStack)vec2Pool.get()).push(vec);
	}
	
	public static final void free(final Vec3 vec) {
		((ObjectStack)vec3Pool.get()).push(vec);
	}
	
	public static final void free(final Vec4 vec) {
		((ObjectStack)vec4Pool.get()).push(vec);
	}
	
	public static final void free(final Box instance) {
		((ObjectStack)boxPool.get()).push(instance);
	}
	
	/**
	 * Byte sizes of Java primitive types, used to turn element counts into byte counts.
	 */
	public static final int SIZEOF_BOOLEAN = 1;
	public static final int SIZEOF_BYTE = 1;
	public static final int SIZEOF_CHAR = 2;
	public static final int SIZEOF_SHORT = 2;
	public static final int SIZEOF_INT = 4;
	public static final int SIZEOF_LONG = 8;
	public static final int SIZEOF_FLOAT = 4;
	public static final int SIZEOF_DOUBLE = 8;
	
	public static final ByteBuffer newByteBuffer(final int size) {
		// allocateDirect returns a big-endian buffer, so the order is set to the platform's native
		// order, and typed views made from it take that order.
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}
	
	public static final CharBuffer newCharBuffer(final int size) {
		return newByteBuffer(SIZEOF_CHAR * size).asCharBuffer();
	}
	
	public static final DoubleBuffer newDoubleBuffer(final int size) {
		return newByteBuffer(SIZEOF_DOUBLE * size).asDoubleBuffer();
	}
	
	/**
	 * For example, size 3 allocates 12 bytes and returns a 3-element float view.
	 */
	public static final FloatBuffer newFloatBuffer(final int size) {
		return newByteBuffer(SIZEOF_FLOAT * size).asFloatBuffer();
	}
	
	public static final IntBuffer newIntBuffer(final int size) {
		return newByteBuffer(SIZEOF_INT * size).asIntBuffer();
	}
	
	public static final LongBuffer newLongBuffer(final int size) {
		return newByteBuffer(SIZEOF_LONG * size).asLongBuffer();
	}
	
	public static final ShortBuffer newShortBuffer(final int size) {
		return newByteBuffer(SIZEOF_SHORT * size).asShortBuffer();
	}
	
	/**
	 * start counts from the buffer's current position, not from 0. For example, position 4, start
	 * 2 and length 3 read bytes 6 to 8. The position is then restored for the caller, and the
	 * bytes decode with the platform default charset.
	 */
	public static final String toString(final ByteBuffer byteBuffer, final int start, final int length) {
		byte[] bytes = new byte[length];
		int position = byteBuffer.position();
		((Buffer)byteBuffer).position(position + start);
		byteBuffer.get(bytes, 0, length);
		((Buffer)byteBuffer).position(position);
		return new String(bytes);
	}
}

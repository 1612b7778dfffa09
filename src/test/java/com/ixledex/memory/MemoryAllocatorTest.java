/*
 * Tests the scratch allocators. MemoryAllocator hands a freed object back to the next request made
 * on the same thread. BufferPool hands a buffer out again after a pop and gives a larger buffer
 * when a request exceeds its capacity.
 */
package com.ixledex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;

import java.nio.FloatBuffer;

import org.junit.Test;

public class MemoryAllocatorTest
	{
	
	@Test
	public void freedScratchIsReusedOnItsThreadOnly() throws Exception
		{
		final Mat4x4 m = MemoryAllocator.allocMat();
		MemoryAllocator.free( m );
		// The next request gets the freed matrix back rather than a new one.
		assertSame( m, MemoryAllocator.allocMat() );
		final Vec3 v = MemoryAllocator.allocVec3();
		MemoryAllocator.free( v );
		final Vec3[] other = new Vec3[1];
		final Thread t = new Thread( new Runnable()
			{
			public void run()
				{
				// This thread has freed nothing, so the vector freed on the test thread is not
				// handed to it.
				other[0] = MemoryAllocator.allocVec3();
				}
			} );
		t.start();
		// join() makes the other thread's write to other[0] visible before it is checked.
		t.join();
		assertNotSame( v, other[0] );
		// The freed vector is still waiting on the test thread.
		assertSame( v, MemoryAllocator.allocVec3() );
		}
	
	@Test
	public void bufferPoolHandsOutAgainAfterPop()
		{
		BufferPool.push();
		final FloatBuffer a = BufferPool.useFloatBuffer( 4 );
		a.put( 0, 7f );
		BufferPool.pop();
		final FloatBuffer b = BufferPool.useFloatBuffer( 4 );
		// After the pop, the same request gets the buffer handed out after the push, with its
		// contents unchanged.
		assertEquals( 7f, b.get( 0 ), 0f );
		// a request beyond the capacity gets a larger buffer
		assertEquals( 5000, BufferPool.useFloatBuffer( 5000 ).remaining() );
		}
	
	}

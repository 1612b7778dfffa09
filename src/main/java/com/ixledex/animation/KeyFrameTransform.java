/*
 * Stores animation keys as a float time array and a TransformArray side by side, with size
 * counting the slots in use and capacity growing by doubling. The keys_* overrides supply the
 * storage operations the base KeyFrame calls, casting generic IData to Transform. Sampling runs
 * through getValue, which finds the two bracketing key indices, computes a 0-1 fraction and
 * interpolates pooled copies of both keys. getKeyRange fills a KeyRange with copies of its two
 * keys. The static multiply methods combine a key frame with another key frame, a matrix or a
 * single transform.
 */
package com.ixledex.animation;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.TransformArray;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;

import java.util.Arrays;
import java.util.TreeSet;

public final class KeyFrameTransform extends KeyFrame {
	
	public KeyFrameTransform() {
		this(1);
	}
	
	public KeyFrameTransform(int initialCapacity) {
		super(initialCapacity);
	}
	
	protected KeyFrameTransform(int size, float[] times, TransformArray values) {
		super(size,times,values);
	}

	/**
	 * Copies key n into the caller's transform; only the upper bound is checked here, so a
	 * negative n goes straight to TransformArray.get.
	 */
	private final void copyValueAt(Transform data, int n) {
		if(n >= size) {
			throw new ArrayIndexOutOfBoundsException(n);
		}
		
		TransformArray values = (TransformArray)this.values;
		values.get(n, data);
	}
	
	/**
	 * Builds keys at the union of both inputs' key times, because the TreeSet sorts and drops
	 * duplicates, then samples each input at every time and stores tempA times tempB. For example,
	 * keys at 0,1 and 0.5,1 give output times 0, 0.5 and 1.
	 */
	public static final void multiply(KeyFrame out, KeyFrame a, KeyFrame b) {
		TreeSet<Float> timeSet = new TreeSet<Float>();
		
		a.listKeyTimes(timeSet);
		b.listKeyTimes(timeSet);
		
		float[] times = MathFunc.timeSetToArray(timeSet);
		timeSet.clear();
		
		Transform tempA = new Transform();
		Transform tempB = new Transform();
		
		// When out is one of the inputs, results go into a temporary KeyFrame and are copied over
		// at the end, because keys_init on out would wipe keys that are still being sampled.
		boolean outEqaulsAB = (out == a || out == b);
		
		KeyFrame result = out;
		
		KeyRange range = new KeyRange();
		
		if(outEqaulsAB) {
			result = new KeyFrame(times.length);
		} else {
			out.keys_init(times.length);
		}
		
		for(int i=0; i<times.length; i++) {
			float time = times[i];
			a.getKeyRange(range, time);
			range.getValue(tempA);
			b.getKeyRange(range, time);
			range.getValue(tempB);
			
			Transform dst = new Transform();
			
			dst.multiply(tempA, tempB);
			
			result.insertOrdered(time, dst, i);
		}
		
		if(outEqaulsAB) {
			out.set(result);
		}
	}
	
	/**
	 * Turns each key into a matrix, multiplies it by b on the right (key*b) or on the left
	 * (b*key), converts it back and stores it at the same index.
	 */
	public static final void multiply(KeyFrame a, Mat4x4 b, boolean right) {
		Mat4x4 temp = new Mat4x4();
		
		Transform at = null;
		
		for(int i=0; i<a.size(); i++) {
			at = (Transform)a.getValueAt(i);
			at.getMatrix(temp);
			
			if(right) {
				temp.multiply(temp, b);
			} else {
				temp.multiply(b, temp);
			}
			
			at.setMatrix(temp);
			a.setValueAt(i, at);
		}
	}
	
	/**
	 * Same as the matrix version but multiplies transforms directly: key*b when right is true,
	 * b*key otherwise.
	 */
	public static final void multiply(KeyFrame a, Transform b, boolean right) {
		Transform at = null;
		
		for(int i=0; i<a.size(); i++) {
			at = (Transform)a.getValueAt(i);
			if(right) {
				at.multiply(at, b);
			} else {
				at.multiply(b, at);
			}
			a.setValueAt(i, at);
		}
	}

	/**
	 * The base key reduction runs first, then the transform storage is compacted; the base
	 * method's return value is passed through unchanged.
	 */
	@Override
	public final int compress(ICompressorRule rule) {
		int ret = super.compress(rule);
		
		TransformArray values = (TransformArray)this.values;
		
		values.compress();
		
		return ret;
	}
	
	/**
	 * If the range already holds both values, the new copies come from the MemoryAllocator pool
	 * and the old ones are returned to it; otherwise plain allocations are used.
	 */
	@Override
	protected final boolean getKeyRange(KeyRange range, int start, int end, float t) {
		Transform previous = (Transform)range.getPrevious();
		Transform next = (Transform)range.getNext();
		
		boolean reuseData = (previous != null && next != null);
		
		Transform cpParams = null;
		Transform cpNext = null;
		if(reuseData) {
			cpParams = MemoryAllocator.allocTransform();
			cpNext = MemoryAllocator.allocTransform();
		} else {
			cpParams = new Transform();
			cpNext = new Transform();
		}
		
		//Copy value at start
		copyValueAt(cpParams, start);
		
		//Copy value at end
		copyValueAt(cpNext, end);
		
		//Set range
		boolean ret = range.set(start, cpParams, end, cpNext, t);
		
		//Release the values previously held by the range
		if(reuseData) {
			// Freed only after range.set has swapped in the new copies, so the range never points
			// at a released object.
			MemoryAllocator.free((Transform)previous);
			MemoryAllocator.free((Transform)next);
		}
		
		return ret;
	}
	
	/**
	 * The two key copies are pooled temporaries that are freed before returning; only data
	 * receives the blended result.
	 */
	protected final void getValue(Transform data, float time, Animation anim) {
		//Get surrounding key indices
		int start = binarySearch(time);
		int end = nextSearch(start, time, anim);
		
		//Get 0 - 1
		float t = getT(start, end, time, anim);
		
		//Allocate some memory
		Transform from = MemoryAllocator.allocTransform();
		Transform to = MemoryAllocator.allocTransform();
		
		//Copy key values
		copyValueAt(from, start);
		copyValueAt(to, end);
		
		//Output result to data
		data.interpolate(from, to, t);
		
		//Free used data
		MemoryAllocator.free(from);
		MemoryAllocator.free(to);
	}
	
	@Override
	protected final void getValue(IData data, float time, Animation anim) {
		getValue((Transform)data,time,anim);
	}
	
	/**
	 * Appends after the last key without sorting, so the caller is responsible for keeping times
	 * in ascending order.
	 */
	protected final boolean keys_add(float time, Transform data) {
		keys_ensureCapacity(size + 1);
		times[size] = time;
		((TransformArray)values).set(size, data);
		size++;
		return true;
	}
	
	@Override
	protected final boolean keys_add(float time, IData data) {
		return keys_add(time,(Transform)data);
	}
	
	/**
	 * Resets only the times and size; the transform storage and its capacity are left as they are.
	 */
	@Override
	protected final void keys_clear() {
		Arrays.fill(times, 0);
		size = 0;
	}
	
	/**
	 * The clone's time array is cut to exactly size entries, while the values array is cloned
	 * whole.
	 */
	@Override
	protected final KeyFrame keys_clone() {
		float[] times = new float[size];
		TransformArray values = ((TransformArray)this.values).clone();
		System.arraycopy(this.times, 0, times, 0, size);
		
		return new KeyFrameTransform(size, times, values);
	}
	
	/**
	 * Returns early only when newSize is below capacity, so a request equal to capacity still
	 * grows. Capacity 4 with newSize 5 gives max(8,5)=8; capacity 0 with newSize 1 gives
	 * max(0,1)=1.
	 */
	@Override
	protected final void keys_ensureCapacity(int newSize) {
		int oldSize = times.length;
		
		if(newSize < oldSize) {
			return;
		}
		
		newSize = MathFunc.max(oldSize * 2, newSize);
		float[] times = new float[newSize];
		TransformArray values = new TransformArray(newSize);
		
		System.arraycopy(this.times, 0, times, 0, size);
		values.set((TransformArray)this.values, 0, 0, size);
		
		this.times = times;
		this.values = values;
	}
	
	/**
	 * Returns the time together with a fresh copy of the transform, so changing the result does
	 * not touch the stored key.
	 */
	@Override
	public final KeyData keys_get(int n) {
		if(n >= size) {
			throw new ArrayIndexOutOfBoundsException(n);
		}
		
		float time = times[n];
		
		Transform data = new Transform();
		((TransformArray)values).get(n, data);
		
		return new KeyData(time, data);
	}
	
	@Override
	protected final float keys_get_time(int n) {
		if(n >= size) {
			throw new ArrayIndexOutOfBoundsException(n);
		}
		return times[n];
	}
	
	/**
	 * Allocates a new Transform on every call.
	 */
	@Override
	protected final Transform keys_get_value(int n) {
		Transform result = new Transform();
		copyValueAt(result,n);
		return result;
	}
	
	/**
	 * Replaces both arrays, discarding any existing keys.
	 */
	@Override
	protected final void keys_init(int initialCapacity) {
		times = new float[initialCapacity];
		values = new TransformArray(initialCapacity);
		size = 0;
	}
	
	/**
	 * index equal to size appends; otherwise the tail moves up one slot first. With size 3 and
	 * index 1, slots 1..2 move to 2..3.
	 */
	protected final void keys_insertElementAt(float time, Transform data, int index) {
		if(index < 0 || index > size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		
		keys_ensureCapacity(size+1);
		
		if(size != index) {
			System.arraycopy(times, index, times, index+1, size-index);
			((TransformArray)values).set((TransformArray)values, index, index + 1, size - index);
		}
		
		times[index] = time;
		((TransformArray)values).set(index,data);
		
		size++;
	}
	
	@Override
	protected final void keys_insertElementAt(float time, IData data, int index) {
		keys_insertElementAt(time,(Transform)data,index);
	}
	
	/**
	 * With size 5 and index 1, newLength is 3, so slots 2..4 shift down to 1..3 and the freed last
	 * time slot is zeroed.
	 */
	@Override
	public final KeyData keys_remove(int index) {
		if(index >= size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		
		float time = times[index];
		Transform out = new Transform();
		
		((TransformArray)values).get(index, out);
		
		int newLength = size - index - 1;
		
		if(newLength > 0) {
			System.arraycopy(times, index + 1, times, index, newLength);
			((TransformArray)values).set((TransformArray)values, index + 1, index, newLength);
		}
		
		size--;
		times[size] = 0;
		
		//Return removed element
		return new KeyData(time,out);
	}
	
	/**
	 * When optiRemoveBulk approves, kept keys are compacted in one pass into a new TransformArray,
	 * and indices must hold one flag per key. Otherwise keys are removed one at a time from the
	 * highest index down, so earlier indices do not shift.
	 */
	@Override
	protected final void keys_removeBulk(boolean[] indices, int removeCount) {
		if(optiRemoveBulk(removeCount)) {
			if(indices.length != size) {
				throw new IllegalArgumentException();
			}
			
			TransformArray values = (TransformArray)this.values;
			TransformArray newValues = new TransformArray(times.length);
			
			int removeCountBulk = 0;
			Transform temp = new Transform();
			
			int j = 0;
			for(int i=0; i<size; i++) {
				if(indices[i]) {
					// The flags are counted here rather than trusting removeCount, so size always
					// matches the number of keys kept.
					removeCountBulk++;
				} else {
					times[j] = times[i];
					values.get(i,temp);
					newValues.set(j, temp);
					j++;
				}
			}
			
			// Zeroes the time slots left behind after compaction.
			for(int i=j; i<size; i++) {
				times[i] = 0;
			}
			
			this.values = newValues;
			size -= removeCountBulk;
		} else {
			for(int i=indices.length-1; i>=0; i--) {
				if(indices[i]) {
					removeIndex(i);
				}
			}
		}
	}
	
	/**
	 * For another KeyFrameTransform the arrays are copied directly; for any other KeyFrame each
	 * key is read through keys_get and appended.
	 */
	@Override
	protected final void keys_set(KeyFrame values) {
		if(getClass() == values.getClass()) {
			times = new float[values.size];
			this.values = new TransformArray(values.size);
			size = values.size;
			System.arraycopy(values.times, 0, times, 0, values.size);
			((TransformArray)this.values).set((TransformArray)((KeyFrameTransform)values).values);
		} else {
			times = new float[values.size];
			this.values = new TransformArray(values.size);
			this.size = 0;
			
			for(int i=0; i<values.size; i++) {
				KeyData data = values.keys_get(i);
				keys_add(data.time,(Transform)data.value);
			}
		}
	}
	
	/**
	 * Overwrites in place without reordering, so a new time can break the ascending order.
	 */
	protected final boolean keys_set(int index, float time, Transform data) {
		if(index >= size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		
		this.times[index] = time;
		((TransformArray)this.values).set(index, data);
		
		return true;
	}

	@Override
	protected final boolean keys_set(int index, float time, IData data) {
		return keys_set(index, time, (Transform)data);
	}
	
	/**
	 * Both bounds are inclusive, hence the capacity of high - low + 1.
	 */
	@Override
	protected final KeyFrameTransform keys_subRange(int low, int high) {
		KeyFrameTransform result = new KeyFrameTransform(high - low + 1);
		
		for(int i=low; i<=high; i++) {
			KeyData local = getIndex(i);
			result.insert(new KeyData(local.time,(Transform)(local.value)));
		}
		
		return result;
	}
	
	/**
	 * Shrinks both arrays to exactly size; with size 0 the capacity becomes 0, and
	 * keys_ensureCapacity then grows to the requested size.
	 */
	@Override
	protected final void keys_trimToSize() {
		int oldSize = times.length;
		
		if(size < oldSize) {
			float[] times = new float[size];
			TransformArray values = new TransformArray(size);
			
			System.arraycopy(this.times, 0, times, 0, size);
			values.set((TransformArray)this.values, 0, 0, size);
			
			this.times = times;
			this.values = values;
		}
	}
}

/*
 * Keeps Percent keys as a flat float array in the inherited values field, so every override that
 * touches values casts it to float[]. Writes unwrap a Percent with get(), and reads wrap the
 * stored float in a new Percent, so returned values are new objects and changing them leaves the
 * stored keys as they are. The base class's search, interpolation, compression and insertion logic
 * runs unchanged and reaches storage only through the keys_ methods overridden here. Each IData
 * overload casts to Percent and delegates to its Percent-typed twin.
 */
package com.ixledex.animation;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.util.IData;

import java.util.Arrays;

/**
 * A KeyFramePercent is a special implementation for the interpolation of percentage values.
 *
 * This KeyFrame data type stores a variable number of Percent-Data pairs
 * supplying random access based on KeyData.time values.
 *
 * Percent objects are stored as float values, and new Percent objects are created for returns.
 */
public final class KeyFramePercent extends KeyFrame
{
	public KeyFramePercent() { this(1); }
	public KeyFramePercent(int size)
	{
		// The base constructor calls keys_init, which dispatches to the override below, so values
		// is a float[] from the start; with the base keys_init it would be an Object[] and every
		// float[] cast here would fail.
		super(size);
	}
	
	/**
	 * Used by read for the flat Percent format and by keys_clone; the arrays are taken as they
	 * are, so size must not exceed their length.
	 */
	protected KeyFramePercent(int size, float[] times, float[] values)
	{
		super(size, times, values);
	}

	/**
	 * Only the float from get() is stored, so later changes to the passed Percent do not reach the
	 * key.
	 */
	protected final boolean keys_add(float time, Percent value)
	{
		keys_ensureCapacity(size + 1);
		times[size] = time;
		((float[])values)[size] = value.get();
		size++;
		return true;
	}

	@Override
	protected final boolean keys_add(float time, IData value)
	{
		// A value that is not a Percent throws ClassCastException here.
		return keys_add(time, (Percent)value);
	}

	@Override
	protected final void keys_clear()
	{
		Arrays.fill(times, 0.0f);
		Arrays.fill((float[])values, 0.0f);
		size = 0;
	}

	@Override
	protected final KeyFrame keys_clone()
	{
		// The clone's capacity equals size, and because the values are plain floats the copy
		// shares nothing with this frame.
		float[] times  = new float[size];
		float[] values = new float[size];

		System.arraycopy(this.times, 0, times, 0, this.size);
		System.arraycopy(this.values, 0, values, 0, this.size);

		return new KeyFramePercent( size, times, values );
	}

	@Override
	protected final void keys_ensureCapacity(int size)
	{
		int lOld = this.times.length;

		if( size >= lOld )
		{
			// Capacity at least doubles, e.g. length 4 and a request for 5 gives max(8, 5) = 8.
			int lNew = MathFunc.max( lOld * 2, size );
			
			float [] timesNew	   = new float[lNew];
			float[] dataValuesNew = new float[lNew];

			// The bare size is the requested capacity and shadows the field; this.size limits the
			// copy to live entries.
			System.arraycopy(times, 0, timesNew, 0, this.size);
			System.arraycopy(values, 0, dataValuesNew, 0, this.size);
					
			this.times = timesNew;
			this.values = dataValuesNew;
		}
	}	
	
	@Override
	public final KeyData keys_get(int targetIndex)
	{
		if (targetIndex >= this.size)
		{
			throw new ArrayIndexOutOfBoundsException(targetIndex);
		}

		final float timeKey = times[targetIndex];
		final Percent value = new Percent(((float[])values)[targetIndex]);

		return new KeyData(timeKey, value);
	}
	
	@Override
	protected final float keys_get_time(int targetIndex)
	{
		if (targetIndex >= this.size)
		{
			throw new ArrayIndexOutOfBoundsException(targetIndex);
		}
		return times[targetIndex];
	}

	@Override
	protected final Percent keys_get_value(int targetIndex)
	{
		if (targetIndex >= this.size)
		{
			throw new ArrayIndexOutOfBoundsException(targetIndex);
		}
		return new Percent( ((float[])values)[targetIndex] );
	}

	@Override
	protected final void keys_init(int initialCapacity)
	{
		times = new float[initialCapacity];
		values = new float[initialCapacity];
		size = 0;
	}
	
	protected final void keys_insertElementAt(float key, Percent targetElement, int index)
	{
		if (index < 0 || index > this.size)
		{
			throw new ArrayIndexOutOfBoundsException(index);
		}

		// With length 4 and size 3 the request for 4 meets the length, so the arrays grow to 8
		// before the shift.
		this.keys_ensureCapacity(size + 1);

		// Shift only if not appending at the end
		if(this.size != index)
		{
			System.arraycopy(times,  index, times,  index+1, this.size - index);
			System.arraycopy(values, index, values, index+1, this.size - index);
		}
	
		times[index] = key;
		((float[])values)[index] = targetElement.get();
		size++;
	}
	
	@Override
	protected final void keys_insertElementAt(float key, IData targetElement, int index)
	{
		keys_insertElementAt(key, (Percent)targetElement, index);
	}
	
	@Override
	public final KeyData keys_remove(int targetIndex)
	{
		if (targetIndex >= this.size)
		{
			throw new ArrayIndexOutOfBoundsException(targetIndex);
		}
		
		final float oldKey = times[targetIndex];
		final Percent oldValue = new Percent(((float[])values)[targetIndex]);

		int numMoved = this.size - targetIndex - 1;
		
		if (numMoved > 0)
		{
			System.arraycopy(times,  targetIndex + 1, times,  targetIndex, numMoved);
			System.arraycopy(values, targetIndex + 1, values, targetIndex, numMoved);
		}
		this.size--;
		// The freed tail slot is reset to zero, matching keys_clear.
		this.times[this.size] = 0.0f;
		((float[])values)[this.size] = 0.0f;

		return new KeyData(oldKey, oldValue);
	}

	@Override
	protected final void keys_removeBulk(boolean[] markedRemoval, int shiftCount)
	{
		if(optiRemoveBulk(shiftCount))
		{
			if(markedRemoval.length != size)
				throw new IllegalArgumentException();

			int compactIndex = 0;
			int shift = 0;

			float[] arrayValues = (float[])values;
			// The compacted values go into a fresh buffer of full capacity whose tail is already
			// zero, so only times needs clearing afterwards.
			float[] arrayValuesBuffer = new float[times.length];
			
			for(int i=0;i<size;i++)
			{
				if(markedRemoval[i])
				{
					shift++;
				}
				else
				{
					times[compactIndex] = times[i];
					arrayValuesBuffer[compactIndex] = arrayValues[i];
					compactIndex++;
				}
			}

			values = arrayValuesBuffer;
			
			// Indices from compactIndex up to the old size now hold stale times.
			for(int i=compactIndex;i<size;i++)
			{
				times[i]  = 0.0f;
			}

			size -= shift;

		}
		else
		{
			// Try avoid realloc
			for(int i=markedRemoval.length-1;i>=0;i--)
			{
				// Walking from the highest index down keeps the indices of marks not yet visited
				// valid after each removal; e.g. with size 6, three marks are not more than 6/2,
				// so this path is taken.
				if(markedRemoval[i])
				{
					removeIndex(i);
				}
			}
		}
	}

	@Override
	protected final void keys_set(KeyFrame keys)
	{
		this.times = new float[keys.size];
		this.values = new float[keys.size];
		
		// A source of the same class is copied as raw floats; otherwise each key is read through
		// the source's keys_get, and its value must be a Percent.
		if(this.getClass() == keys.getClass())
		{
			this.size = keys.size;
			System.arraycopy(keys.times,  0, this.times,  0, keys.size);
			System.arraycopy(keys.values, 0, this.values, 0, keys.size);
		}
		else
		{
			this.size = 0;
			for (int i=0;i<keys.size;i++)
			{
				KeyData input			= keys.keys_get(i);
				this.keys_add(input.time, (Percent)input.value);
			}
		}
	}
	
	protected final boolean keys_set(int targetIndex, float time, Percent targetElement)
	{
		if (targetIndex >= this.size)
		{
			throw new ArrayIndexOutOfBoundsException(targetIndex);
		}

		times[targetIndex] = time;
		((float[])values)[targetIndex] = targetElement.get();
		return true;
	}
	
	@Override
	protected final boolean keys_set(int targetIndex, float time, IData targetElement)
	{
		return keys_set(targetIndex, time, (Percent)targetElement);
	}

	@Override
	protected final KeyFramePercent keys_subRange(int lowerIndex, int upperIndex)
	{
		// The capacity equals the range length; each key is appended through insert, and getIndex
		// already supplies a new Percent.
		KeyFramePercent result = new KeyFramePercent(upperIndex - lowerIndex +1);

		for (int i = lowerIndex; i <= upperIndex; i++)
		{
			KeyData tmp = this.getIndex(i);
			result.insert( new KeyData(tmp.time, (Percent)tmp.value) );
		}
		return result;
	}
	
	@Override
	protected final void keys_trimToSize()
	{
		int oldAlloc = times.length;
		// Reallocates only when the capacity exceeds size.
		if (size < oldAlloc)
		{
			float []  oldKeys   = times;
			float[] oldValues = (float[])values;

			times = new float[size];
			values = new float[size];
			
			System.arraycopy(oldKeys, 0, times, 0, size);
			System.arraycopy(oldValues, 0, values, 0, size);
		}
	}
}

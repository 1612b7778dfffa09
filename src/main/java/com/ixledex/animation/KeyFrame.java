package com.ixledex.animation;

import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.TransformArray;
import com.ixledex.util.IData;

import render.KeyFrameIterator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

/**
* A KeyFrame stores a variable number of KeyData pairs (time, value), sorted by time,
* supplying random access based on KeyData.time values.<br>
* <br>
* Values between two keys are obtained through IData.interpolate.
* 
* KeyData.value implementation is independent from KeyFrame implementation.
*/
public class KeyFrame implements Cloneable, Iterable<KeyData>
{
	/**
	 * Wrapper interface for a IData value comparison operation.
	 *
	 */
	public static interface ICompressorRule
	{
		/**
		 * Evaluates if a particular IData value should be compressed
		 */
		public abstract boolean isCompress(IData current, IData interpolated);
	}
	
	/**
	 * Internal Helper.
	 * 
	 * @param current Current index.
	 * @param marked An array to check if index has been marked.
	 * @return Next unmarked index (if none exist the return value will be int >= marked.length)
	 */
	private static int nextUnmarked(int current, boolean[] marked)
	{
		// Returns marked.length when no unmarked index follows. Example: current 2 on a length-4
		// array with index 3 marked gives 4.
		int end = marked.length - 1;
		while(++current <= end && marked[current]);
		return current;
	}

	/**
	 * Internal Helper.
	 * 
	 * @param current Current index.
	 * @param marked An array to check if index has been marked.
	 * @return Previous unmarked index (if none exist the return value will be int < 0)
	 */
	private static int previousUnmarked(int current, boolean[] marked)
	{
		while(--current >= 0 && marked[current]);
		// Returns -1 when no unmarked index precedes; starting from -1 it returns -2.
		return current;
	}
	
	/**
	 * Read the saved KeyFrame representation. KeyFrame implementation and IData implementation are
	 * reconstructed.
	 * 
	 * @param dataInputStream The Stream where the data is located.
	 * @return A KeyFrame with KeyData pairs.
	 */
	public static final KeyFrame read(ByteInputStream dataInputStream) throws IOException
	{
		KeyFrame keyFrame = null;

		@SuppressWarnings("unused")
		byte version = dataInputStream.readByte();
		int  size    = dataInputStream.readInt();
		float[] keys = new float[size];
		dataInputStream.readFloats(keys, 0, size);

		// The type code follows the times, mirroring write; it selects both the value layout and
		// the KeyFrame class.
		int keyType = dataInputStream.readInt();
		switch (keyType) {
			case 0: {
				Object[] values = new Object[size];
				for(int i=0;i<size;i++)
				{
					values[i] = Transform.read(dataInputStream);
				}
				keyFrame = new KeyFrame(size, keys, values);
				break;
			}
			case 1: {
				TransformArray values = TransformArray.read(dataInputStream);
				keyFrame = new KeyFrameTransform(size, keys, values);
				break;
			}
			case 2: {
				Object[] values = new Object[size];
				for(int i=0;i<size;i++)
				{
					values[i] = new Percent(dataInputStream.readFloat());
				}
				keyFrame = new KeyFrame(size, keys, values);
				break;
			}
			case 3: {
				// Percent values are stored in a flat float array
				float[] values = new float[size];
				dataInputStream.readFloats(values, 0, size);
				keyFrame = new KeyFramePercent(size, keys, values);
				break;
			}
			default:
			{
				// Unknown type codes are rejected after the stream has been read up to the type
				// code.
				throw new IOException();
			}
		}
		return keyFrame;
	}

	/**
	 * Store a KeyFrame representation. This will also store IData dataValues as binary data depending
	 * on their implementation of IData.write.
	 * 
	 * @param dataOutputStream The Stream for data storage.
	 * @param keyFrame The KeyFrame to store.
	 * @param dataTypeImpl Type of Values implementation used by the user; only Transform and Percent
	 *                     are supported for plain KeyFrames.
	 * @throws IOException if the value type is not supported.
	 */
	public static final void write(ByteOutputStream dataOutputStream, KeyFrame keyFrame, Class dataTypeImpl)
		throws IOException
	{
		byte version = 0; 
		// The version is written as 0, and read ignores it. The field order (version, size, times,
		// type code, values) must match read.
		dataOutputStream.writeByte(version);

		int size = keyFrame.size;
		dataOutputStream.writeInt( size );
		dataOutputStream.writeFloats(keyFrame.times, 0, size);

		// Faster Check for well known Data Types
		int KEY_DATA_TYPE;

		// The class of keyFrame is checked before dataTypeImpl, so dataTypeImpl is ignored for the
		// two packed subclasses.
		if(keyFrame.getClass() == KeyFrameTransform.class)
		{
			KEY_DATA_TYPE = 1;
		}
		else if(keyFrame.getClass() == KeyFramePercent.class)
		{
			KEY_DATA_TYPE = 3;
		}
		else if (dataTypeImpl == Transform.class)
		{
			KEY_DATA_TYPE = 0;
		}
		else if(dataTypeImpl == Percent.class)
		{
			KEY_DATA_TYPE = 2;
		}
		else
		{
			// By the time this throws, the version, size and times are already in the stream.
			throw new IOException();
		}

		dataOutputStream.writeInt( KEY_DATA_TYPE );

		switch ( KEY_DATA_TYPE ) {
			case 0: {
				Object[] values = (Object[])keyFrame.values;
				for(int i=0;i<size;i++) ((Transform)(values[i])).write(dataOutputStream);
				break;
			}
			case 1: {
				TransformArray values = (TransformArray)keyFrame.values;
				values.write(dataOutputStream);
				break;
			}
			case 2: {
				Object[] values = (Object[])keyFrame.values;
				// Plain KeyFrames of Percent values are written as bare floats. read restores them
				// as a plain KeyFrame holding Percent objects, not as a KeyFramePercent.
				for(int i=0;i<size;i++) dataOutputStream.writeFloat(((Percent)(values[i])).get());
				break;
			}
			case 3: {
				// Percent values are stored in a flat float array
				float[] values = (float[])keyFrame.values;
				dataOutputStream.writeFloats(values, 0, size);
				break;
			}
		}
	}
	
	/**
	 * Key times, sorted ascending.
	 */
	protected float[] times;
	
	/**
	 * The values belonging to the times array.
	 */
	protected Object values;
	
	/**
	 * Number of entries in the frame.
	 */
	public int size;

	/**
	 * Constructs an empty KeyFrame.
	 */
	public KeyFrame() { this(1); }

	/**
	 * Constructs an empty KeyFrame, with initial capacity set.
	 */
	public KeyFrame( int initialCapacity ) { keys_init( initialCapacity ); }
	
	/**
	 * Constructs a new, initialized KeyFrame...
	 */
	protected KeyFrame(int size, float[] times, Object values)
	{
		// The arrays are adopted, not copied. The element type of values must be the one this
		// class's keys_ methods cast to.
		this.size = size;
		this.times = times;
		this.values = values;
	}
	
	/**
	 * Returns the index of the key with the greatest time not above the provided timeKey
	 * (0 if timeKey lies before the first key, -1 if the KeyFrame is empty).
	 * 
	 * @param timeKey A time used to calculate the key index.
	 * @return The key index.
	 */
	protected final int binarySearch(final float timeKey)
	{
		int low = 0;

		int high = this.size;

		if (high == 0)
		{
			return -1;
		}
		
		high--;

		while (true)
		{
			// The unsigned shift keeps the midpoint correct even if low + high overflows int.
			int mid = (low + high) >>> 1;

			// Only low and high are left
			if(mid == low)
			{
				// When only two indices remain, high is taken if its time is not above timeKey.
				// Example with times 0, 1, 2, 3: timeKey 1.5 ends with low 1 and high 2 and
				// returns 1, while timeKey -1 returns 0.
				return (times[high] <= timeKey)?high:low;
			}

			float midTime = times[mid];

			// With duplicate times, any one of the equal keys may be returned.
			if (midTime == timeKey)
				return mid;
			if (midTime < timeKey)
				low = mid;
			else
				high = mid;
		}
	}
	
	/**
	 * Deletes all KeyData tuples from this KeyFrame.
	 */
	public final void clear() { keys_clear(); }

	/**
	 * Clones a KeyFrame with all its KeyData. Calls clone() on all dataValues, therefore they must
	 * implement Cloneable properly.
	 * 
	 * @return A new clone of the KeyFrame.
	 */
	@Override
	public final KeyFrame clone() { return keys_clone(); }

	/**
	 * Applies a ICompressorRule.
	 *
	 * Optimization: causes reallocations only if a compression occured.
	 */
	public int compress(ICompressorRule compressor)
	{
		// Returns the number of removed keys. It is 0 when fewer than two keys exist or when no
		// key matched the rule.
		int oldSize = size;
		int shift = 0;

		if (oldSize > 1) // nothing to compress with fewer than two keys
		{
			boolean[] markedRemoval = new boolean[oldSize];

			// Walks triples i < j < k of keys not yet marked. Removals are applied only after the
			// walk, so every index still refers to the original arrays.
			for(int i = 0; i < oldSize-2; i = nextUnmarked(i, markedRemoval))
			{
				int j = nextUnmarked(i, markedRemoval);
				int k = nextUnmarked(j, markedRemoval);
				
				if (k >= oldSize)
					break;

				KeyData k1 = getIndex(i);
				KeyData k2 = getIndex(j);
				KeyData k3 = getIndex(k);

				// Relative position of the middle key between the outer two. Example: times 0, 1
				// and 4 give t = 0.25.
				float t = ((k2.time - k1.time)/(k3.time - k1.time));
				
				// A clone of the first value serves as the destination, so interpolate writes into
				// an object of the right type and leaves the stored key untouched.
				IData approx = k1.value.clone();
				approx.interpolate(k1.value, k3.value, t);
							
				if (compressor.isCompress( k2.value, approx))
				{
					markedRemoval[j] = true;
					// Steps back so that the loop's nextUnmarked lands on the unmarked key before
					// i. That triple is checked again, because after j was removed the key k has
					// become i's neighbour. The clamp at -1 stops nextUnmarked from reading
					// marked[-1] when i has no earlier key.
					i = MathFunc.max(-1, previousUnmarked(previousUnmarked(i, markedRemoval), markedRemoval));
					shift ++;
				}
			}

			// With exactly two keys left there is no triple to test. The second key is dropped
			// when the rule accepts it as equal to the first, which leaves one constant key.
			if (oldSize-shift == 2)
			{
				int l = nextUnmarked(-1, markedRemoval);
				int m = nextUnmarked(l,  markedRemoval);

				IData v1 = getValueAt(l);
				IData v2 = getValueAt(m);

				if (compressor.isCompress(v1, v2))
				{
					markedRemoval[m] = true;
					shift++;
				}
			}

			// markedRemoval has one entry per original key, matching the size that keys_removeBulk
			// checks.
			if (shift > 0)
				keys_removeBulk(markedRemoval, shift);
		}
		return shift;
	}

	/**
	 * Both the start and end time are 0 for an empty KeyFrame.
	 */
	public final float getEndTime() { return size != 0 ? (times[size-1]) : 0.0f; }

	/**
	 * Returns a 2-tuple (KeyData) of the value and key on given keyFrame index.
	 * 
	 * @param i A index on the iterator, must be < size.
	 * @return A KeyData struct set.
	 */
	public final KeyData getIndex(int i) { return this.keys_get(i); }

	/**
	 * Returns the index of the first key whose time is not below targetTime,
	 * clamped to the last key.
	 */
	public final int getKeyIndexAfter(float targetTime)
	{
		// The next key is taken only when the found key lies before targetTime, and it is clamped
		// to the last index.
		return nextSearch(binarySearch(targetTime), targetTime, null);
	}

	/**
	 * Returns the index of the last key whose time is not above targetTime
	 * (0 if targetTime lies before the first key, -1 if the KeyFrame is empty).
	 */
	public final int getKeyIndexBefore( float targetTime )
	{
		return binarySearch(targetTime);
	}
	
	/**
	 * Extracts a KeyRange which is linked to the current providedTime.
	 */
	public final boolean getKeyRange(KeyRange out, float providedTime)
	{
		return locateKeyRange(out, providedTime, null);
	}

	/**
	 * Fills the KeyRange with the keys at previousID and nextID and the interpolation factor t.
	 */
	protected boolean getKeyRange(KeyRange out, int previousID, int nextID, float t)
	{
		return out.set(previousID, keys_get_value(previousID), nextID, keys_get_value(nextID), t);
	}

	/**
	 * Delivers the key range at the current time and animation of the given node.
	 * Without a node, the range at time 0 is delivered.
	 */
	public final boolean getKeyRange(KeyRange out, AnimNode fsm)
	{
		if(fsm != null)
		{
			return locateKeyRange(out, (float)fsm.getCurrentTime(), fsm.getCurrentAnimation());
		}
		else
		{
			return locateKeyRange(out, 0.0f, null);
		}
	}
	
	public final float getStartTime()
	{
		return size != 0 ? (times[0]) : 0.0f;
	}
	
	/**
	 * Calculate the interpolation factor between the two given keys.
	 * Past the end of the animation, the factor is the overshoot relative to the loop duration.
	 */
	protected final float getT(int keyIndexBefore, int keyIndexAfter,
							   float providedTime, Animation timeWrapper)
	{
		float t = 0.0f;
		if (timeWrapper != null && providedTime > timeWrapper.end)
		{
			float overshoot = providedTime - timeWrapper.end;
			// Example: end 10, loopDuration 2 and providedTime 11 give t = 0.5.
			t = overshoot / timeWrapper.loopDuration;
		}
		else
		{
			float timeKeyBefore = keys_get_time(keyIndexBefore);
			float timeKeyAfter  = keys_get_time(keyIndexAfter);

			float delta = timeKeyAfter - timeKeyBefore;
			// Keys at the same time give no interpolation
			if(timeKeyBefore == timeKeyAfter)
				t = 0.0f;
			else
			{
				// Example: keys at 2 and 4 with providedTime 3 give t = 0.5. Before the first key
				// both indices are 0, so t is 0 and the first value is used.
				if(providedTime > timeKeyAfter)
					t = 1.0f;
				else
					t = (providedTime - timeKeyBefore)/delta;
			}
		}
		return t;
	}
	
	/**
	 * Get the point in time corresponding to the key with targetIndex i in the keyFrame
	 * 
	 * @param targetIndex index of key in the KeyFrame.
	 * @return The time of the key.
	 */
	public final float getTimeAt(int targetIndex)
	{
		return keys_get_time(targetIndex);
	}

	/**
	 * Fetches the interpolated value at a given time.
	 * 
	 * @param destination Value receives interpolated key value.
	 * @param alpha Time value where keyFrame should be evaluated.
	 */
	public final void getValue(IData destination, float alpha)
	{
		getValue(destination, alpha, null);
	}
	
	/**
	 * Fetches the interpolated value at a given time.
	 * 
	 * @param destination Value receives interpolated key value.
	 * @param alpha Time value where keyFrame should be evaluated.
	 * @param animationModifier Animation used for looping, may be null.
	 */
	protected void getValue(IData destination, float alpha, Animation animationModifier)
	{
		//1)
		//-------------------------
		// Get the lower & upper KeyData Tuple Index for targetTime.
		int keyIndexBefore = binarySearch(alpha);
		//-------------------------

		//2)
		//-------------------------
		// Calculate the interpolation param
		int keyIndexAfter = nextSearch(keyIndexBefore, alpha, animationModifier);
		float t = getT(keyIndexBefore, keyIndexAfter, alpha, animationModifier);
		//-------------------------


		//3)
		//-------------------------
		// Interpolate between both key values
		destination.interpolate(keys_get_value(keyIndexBefore), keys_get_value(keyIndexAfter), t);
		//-------------------------
	}


	/**
	 * Fetches the interpolated value at the node's current time.
	 *
	 * @param destination Value receives interpolated key value.
	 * @param fsm Node providing the current time and animation; time 0 is used if null.
	 */
	public final void getValue(IData destination, AnimNode fsm)
	{
		if(fsm != null)
		{
			getValue(destination, (float) fsm.getCurrentTime(), fsm.getCurrentAnimation());
		}
		else
		{
			getValue(destination, 0.0f, null);
		}
	}
	
	/**
	 * Returns the IData value corresponding to the key with index i in the keyFrame .
	 * 
	 * @param targetIndex index of key in the KeyFrame.
	 * @return A IData Value.
	 */
	public final IData getValueAt(int targetIndex)
	{
		return keys_get_value(targetIndex);
	}

	/**
	 * Put the (time, value) tuple into the KeyFrame.
	 * 
	 * @param newTimeKey The time of the new key.
	 * @param dataValue The Data which will be attached to this new item.
	 * 
	 * @return position of the inserted key, returns (-1) on error or if a key at this time already exists.
	 */
	public final int insert(float newTimeKey, IData dataValue)
	{
		boolean overrider = false;
		int result = -1;

		// An empty KeyFrame has no range to search, so the first key is appended directly.
		if(this.size > 0)
		{
			KeyRange range = new KeyRange();

			getKeyRange(range, newTimeKey);

			// A key at exactly this time already exists -> nothing is inserted
			if(range.isSingleValue())
			{
				int singleID = range.getSingleValueID();
				if (times[singleID] == newTimeKey)
				{
					overrider = true;
				}
			}

			if(overrider == false)
			{
				int lowerTimeKeyIndex = range.getPreviousID();

				// The insertion index starts at the previous key and moves one past it when the
				// range spans two keys or the previous key lies before the new time. Example with
				// keys at 1 and 3: time 0 goes to index 0, time 2 to index 1 and time 5 to index
				// 2.
				int appendIndex = lowerTimeKeyIndex;

				// insert behind the previous key unless the new key lies before it
				if((!range.isSingleValue() && range.getPreviousID() != range.getNextID())
						|| getTimeAt(appendIndex) < newTimeKey)
				{
					appendIndex++;
				}

				keys_insertElementAt(newTimeKey, dataValue, appendIndex);
				result = appendIndex;
			}
		}
		else
		{
			// Special Handling if the keyFrame is empty...
			if(keys_add(newTimeKey, dataValue))
			{
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Convenience Method.
	 * Is equivalent to insert(key.time, key.value);
	 */
	public final int insert(KeyData key) { return insert( key.time, key.value );  }

	/**
	 * Put a new (no ordering or overriding check !) (time, value) tuple into the KeyFrame.
	 * 
	 * @param newTimeKey The time of the new key.
	 * @param dataValue The Data which will be attached to this new item.
	 * @param alphaKey Position of the inserted key.
	 */
	public final void insertOrdered(float newTimeKey, IData dataValue, int alphaKey)
	{
		keys_insertElementAt(newTimeKey, dataValue, alphaKey);
	}
	
	/**
	 * Adds a key for every time of the set which has no key yet.
	 * The value of each new key is the value of the KeyRange at that time.
	 * 
	 * @param timeKeySet Set of Float times.
	 *
	 * @return the number of inserted Keys.
	 */
	public final int insertTimes(Set timeKeySet)
	{
		KeyRange range = new KeyRange();
		
		int count = 0;
		
		// Each time is searched against the keys present so far, including keys inserted in
		// earlier iterations. The new key's value comes from the range at that time.
		for (float targetTime : (Set<Float>)timeKeySet)
		{
			getKeyRange(range, targetTime);

			// A key at this time already exists -> skip
			if( range.isSingleValue() && times[range.getSingleValueID()] == targetTime)
				continue;

			keys_insertElementAt(targetTime, range.getValue(), times[range.getPreviousID()] < targetTime ? range.getPreviousID()+1 : 0);
			count++;
		}
		return count;
	}
	
	/**
	 * Tests if this KeyFrame contains no KeyData tuples.
	 * 
	 * @return boolean true if this is an empty interpolation set.
	 */
	public final boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Iterates through the KeyFrame.
	 *
	 * @return The KeyFrameIterator.
	 */
	public @Override final Iterator<KeyData> iterator()
	{
		return new KeyFrameIterator(this);
	}
	
	/**
	 * Appends the KeyData tuple to this vector...<br>
	 * <br>
	 * This implementation can be overridden to avoid usage of KeyData interface.
	 */
	protected boolean keys_add(float time, IData value)
	{
		keys_ensureCapacity(size + 1);
		times[size] = time;
		((Object[])values)[size] = value;
		size++;
		return true;
	}

	/**
	 * Clears the whole capacity, not just the used part, and keeps the arrays.
	 */
	protected void keys_clear()
	{
		Arrays.fill(times, 0.0f);
		Arrays.fill((Object[])values, null);
		size = 0;
	}

	protected KeyFrame keys_clone()
	{
		// The copy is always a plain KeyFrame; subclasses override this method. With size 0 its
		// arrays have length 0, which keys_ensureCapacity later grows.
		KeyFrame target = new KeyFrame(size);

		System.arraycopy(times, 0, target.times, 0, this.size);

		// Values are cloned, so the copy shares no value objects with this KeyFrame.
		for(int i=0;i<size;i++)
		{
			// It is assumed that IData is implementing Clonable.
			((Object[])target.values)[i] = ((IData)((Object[])values)[i]).clone();
		}
		
		target.size = this.size;
		return target;
	}

	/**
	 * Helper Method to evaluate the needs for a resize.
	 */
	protected void keys_ensureCapacity(int size)
	{
		int lOld = times.length;

		// Growth happens once the required count reaches the current length. Example: length 4
		// needing 4 becomes 8. max covers a length of 0, which doubling alone would leave at 0.
		if( size >= lOld )
		{
			int lNew = MathFunc.max( lOld * 2, size );
			
			float [] timesNew	   = new float[lNew];
			Object[] dataValuesNew = new Object[lNew];

			System.arraycopy(times, 0, timesNew, 0, this.size);
			System.arraycopy(values, 0, dataValuesNew, 0, this.size);
					
			times = timesNew;
			values = dataValuesNew;
		}
	}

	/**
	 * Returns the KeyData tuple located in targetIndex.
	 * 
	 * @param targetIndex index of data structure.
	 * @return A KeyData Tuple.
	 */
	public KeyData keys_get(int targetIndex)
	{
		// Only the upper bound is checked here; a negative index fails at the array access
		// instead.
		if (targetIndex >= this.size)
		{
			throw new ArrayIndexOutOfBoundsException(targetIndex);
		}

		float timeKey = times[targetIndex];
		IData value = ((IData)((Object[])values)[targetIndex]);

		return new KeyData(timeKey, value);
	}

	protected float keys_get_time(int targetIndex)
	{
		if (targetIndex >= this.size)
		{
			throw new ArrayIndexOutOfBoundsException(targetIndex);
		}
		return times[targetIndex];
	}

	protected IData keys_get_value(int targetIndex)
	{
		if (targetIndex >= this.size)
		{
			throw new ArrayIndexOutOfBoundsException(targetIndex);
		}
		return (IData)((Object[])values)[targetIndex];
	}

	/**
	 * Initializes the KeyFrame.
	 */
	protected void keys_init(int initialCapacity)
	{
			this.times = new float[initialCapacity];
			this.values = new Object[initialCapacity];
			this.size = 0;
	}

	/**
	 *  Inserts a key at the given index, shifting the following keys up by one.
	 *  
	 *  @param key A time Key.
	 *  @param targetElement A IData Element.
	 *  @param index Index to insert.
	 */
	protected void keys_insertElementAt(float key, IData targetElement, int index)
	{
		if (index < 0 || index > this.size)
		{
			throw new ArrayIndexOutOfBoundsException(index);
		}

		this.keys_ensureCapacity(size + 1);

		if(this.size != index)
		{
			// System.arraycopy copies overlapping ranges as if through a temporary array, so
			// shifting up within one array keeps every element.
			System.arraycopy(times,  index, times,  index+1, this.size - index);
			System.arraycopy(values, index, values, index+1, this.size - index);
		}
	
		times[index] = key;
		((Object[])values)[index] = targetElement;
		size++;
	}

	/**
	 * Deletes the KeyData item and returns its value as a KeyData Tuple.<br>
	 *
	 * @param targetIndex index of structure that will be deleted.
	 * @return A KeyData Tuple.
	 */
	public KeyData keys_remove(int targetIndex)
	{
		if (targetIndex >= this.size)
		{
			throw new ArrayIndexOutOfBoundsException(targetIndex);
		}
		
		float oldKey = times[targetIndex];
		IData oldValue = (IData)((Object[])values)[targetIndex];

		int numMoved = this.size - targetIndex - 1;
		
		if (numMoved > 0)
		{
			System.arraycopy(times,  targetIndex + 1, times,  targetIndex, numMoved);
			System.arraycopy(values, targetIndex + 1, values, targetIndex, numMoved);
		}

		this.size--;
		// The freed last slot is reset, so the array no longer references the removed value.
		this.times[this.size] = 0.0f;
		((Object[])values)[this.size] = null; // gc
		
		return new KeyData(oldKey, oldValue);
	}

	protected void keys_removeBulk(boolean[] markedRemoval, int shiftCount)
	{

		if(optiRemoveBulk(shiftCount))
		{
			if(markedRemoval.length != size)
				throw new IllegalArgumentException();

			Object arrayValues = values;

			int compactIndex = 0;
			int shift = 0;

			for(int i=0;i<size;i++)
			{
				if(markedRemoval[i])
				{
					shift++;
				}
				else
				{
					// compactIndex never exceeds i, so each kept entry is read before its slot can
					// be overwritten.
					times[compactIndex] = times[i];
					((Object[])arrayValues)[compactIndex] = ((Object[])arrayValues)[i];
					compactIndex++;
				}
			}

			// Clears the vacated tail so the array holds no references to removed values.
			for(int i=compactIndex;i<size;i++)
			{
				times[i]  = 0.0f;
				((Object[])arrayValues)[i] = null;
			}

			size -= shift;

		}
		else
		{
			// Try avoid realloc
			for(int i=markedRemoval.length-1;i>=0;i--)
			{
				// Removing from the highest index down keeps the lower marked indices pointing at
				// the same keys.
				if(markedRemoval[i])
				{
					removeIndex(i);
				}
			}
		}
	}

	/**
	 * Copies the keys of the given KeyFrame.
	 * Values of a KeyFrameTransform are unpacked into Transform objects, flat float values
	 * into Percent objects, other values are copied by reference.
	 * 
	 * @param keys A KeyFrame as src.
	 */
	protected void keys_set(KeyFrame keys)
	{
		// KeyFrameTransform keeps its values packed, so each one is unpacked into a new Transform.
		// In the other branch flat float values are wrapped into new Percent objects, other values
		// are shared by reference. In both branches the capacity equals the source size.
		if(keys.getClass() == KeyFrameTransform.class)
		{
			this.times = new float[keys.size];
			this.values = new Object[keys.size];

			this.size = keys.size;

			System.arraycopy(keys.times, 0, this.times, 0, keys.size);

			TransformArray storage = (TransformArray)keys.values;

			for (int i=0;i<keys.size;i++)
			{
				Transform tr = new Transform();
				storage.get(i, tr);
				((Object[])this.values)[i] = tr;
			}
		}
		else
		{
			this.times = new float[keys.size];
			this.values = new Object[keys.size];

			this.size = keys.size;

			System.arraycopy(keys.times, 0, this.times, 0, keys.size);
			if (keys.values instanceof float[])
			{
				for (int i=0;i<keys.size;i++)
					((Object[])this.values)[i] = new Percent(((float[])keys.values)[i]);
			}
			else
				System.arraycopy(keys.values, 0, this.values, 0, keys.size);
		}
	}

	/**
	 * Sets time and value of the key at targetIndex.<br>
	 * <br>
	 *  If index is invalid, an ArrayIndexOutOfBoundsException is thrown.<br>
	 * 
	 * @param targetIndex Index for KeyData-tuple.
	 * @param time New key time.
	 * @param targetElement New KeyData value.
	 * @return Returns true if data was overriden.
	 */
	protected boolean keys_set(int targetIndex, float time, IData targetElement)
	{
		if (targetIndex >= this.size)
		{
			throw new ArrayIndexOutOfBoundsException(targetIndex);
		}

		times[targetIndex] = time;
		((Object[])values)[targetIndex] = targetElement;
		return true;
	}

	/**
	 * Creates a new KeyFrame which holds the KeyData items from lowerIndex to upperIndex (both inclusive).
	 * The values are shared with this KeyFrame, not cloned.
	 */
	protected KeyFrame keys_subRange(int lowerIndex, int upperIndex)
	{
		KeyFrame result = new KeyFrame(upperIndex - lowerIndex +1);

		for (int i = lowerIndex; i <= upperIndex; i++)
		{
			KeyData tmp = this.getIndex(i);
			// insert keeps the order and skips a second key at an equal time, so the result may
			// hold fewer keys than the index span.
			result.insert( new KeyData(tmp.time, tmp.value) );
		}
		return result;
	}

	protected void keys_trimToSize()
	{
		int oldAlloc = times.length;
		if (size < oldAlloc)
		{
			float []  oldKeys   = times;
			Object[] oldValues = (Object[])values;

			times = new float[size];
			values = new Object[size];
			
			System.arraycopy(oldKeys, 0, times, 0, size);
			System.arraycopy(oldValues, 0, values, 0, size);
		}
	}

	/**
	 * All (sorted) key times are listed in this set.
	 */
	public void listKeyTimes(Set target)
	{
		for (int i=0;i<size;i++)
		{
			// Times are added in index order and boxed to Float; equal times collapse into one set
			// entry.
			target.add(times[i]);
		}
	}

	/**
	 * Lists the key times from the previous key of the animation start
	 * up to the next key of the animation end.
	 */
	public void listKeyTimes(Set target, Animation aniMod)
	{
		KeyRange unused1 = new KeyRange(); KeyRange unused2 = new KeyRange();
		getKeyRange(unused1, aniMod.start); getKeyRange(unused2, aniMod.end);
		int lowIndex = unused1.getPreviousID();
		int upIndex = unused2.getNextID();

		for (int i=lowIndex;i<=upIndex;i++)
		{
			target.add(times[i]);
		}
	}
	
	protected final int nextSearch(int lowerKeyIndex, float time, Animation modifier)
	{
		int upperKeyIndex = lowerKeyIndex;

		// Written as a negation so that a NaN time also moves on to the following key. The step is
		// clamped to the last key, so past the final key both indices are equal.
		if (!(times[lowerKeyIndex] >= time))
		{
			upperKeyIndex = MathFunc.min(upperKeyIndex+1, size-1);
		}

		// Past the animation end the next key wraps to the loop time
		if( modifier != null && time > modifier.end)
		{
			// Past the animation end, the upper key becomes the key at or before the loop time, so
			// the value blends from the current key toward the loop start.
			upperKeyIndex = binarySearch( modifier.getLoopTime() );
		}
		return upperKeyIndex;
	}

	private final boolean locateKeyRange(KeyRange dataTarget, float providedTime, Animation modifier)
	{
		int before = binarySearch(providedTime);
		int after = nextSearch(before, providedTime, modifier);
		float t = getT(before, after, providedTime, modifier);
		return getKeyRange(dataTarget, before, after, t);
	}

	/**
	 * This operation performs a global offset shift of all key-points inside the KeyFrame.
	 *
	 * This is an O(size) complexity method.
	 */
	public final void offsetTime(float offset)
	{
		// Every slot of times is shifted, including capacity past size. Key order is unchanged
		// because all keys move by the same offset.
		for (int i=0;i<times.length;i++)
		{
			times[i]+=offset;
		}
	}

	protected final boolean optiRemoveBulk(int shiftCount)
	{
		// Compacting in one pass pays off when more than half of the keys are removed
		return shiftCount > size/2;
	}
	
	/**
	 *  Deletes the KeyData tuple number keyIndex and returns its value.
	 * 
	 * @param keyIndex index of a KeyData Tuple.
	 * @return oldValue in this.keys_get(keyIndex).
	 */
	public final KeyData removeIndex(int keyIndex) {
		return keys_remove(keyIndex);
	}

	/**
	 * Copies KeyData structs from the src key_data set.
	 * 
	 * @param src Source KeyFrame for a copy set operation.
	 */
	public final void set(KeyFrame src) {
		keys_set( src );
	}
	
	/**
	 * Replaces the key at the given index.<br>
	 * <br>
	 * If the time is unchanged, the value is set in place; otherwise the old key is removed
	 * and the new one is inserted at its sorted position.
	 * 
	 * @param key index of a KeyData Tuple.
	 * @param keyData New time and value.
	 * @return false if the new key could not be inserted.
	 */
	public final boolean setIndex(final int key, final KeyData keyData)
	{
		boolean result = true;

		if (times[key] == keyData.time)
		{
			result = keys_set(key, keyData.time, keyData.value);
		}
		else
		{
			keys_remove(key);

			// When this returns false, the old key has already been removed, because insert
			// refuses a time that already has a key.
			if (-1 == insert(keyData.time, keyData.value))
				result = false;
		}

		return result;
	}

	/**
	 * Sets the value associated with the key with targetIndex i in the keyFrame .
	 * 
	 * @param targetIndex index of key in the KeyFrame.
	 * @param value replacement.
	 */
	public final void setValueAt(int targetIndex, IData value)
	{
		// The current time is read first, so an out-of-range index fails at that array access.
		keys_set(targetIndex, times[targetIndex], value);
	}
	
	/**
	 * Returns the number of KeyData tuples.
	 * 
	 * @return size of this KeyFrame.
	 */
	public final int size()
	{
		return this.size;
	}

	/**
	 * Creates a subset of this KeyFrame data.<br>
	 * <br>
	 * The subset reaches from the previous key of before_time to the next key of after_time.
	 */
	public final KeyFrame subRange(float before_time, float after_time)
	{
		KeyRange before = new KeyRange(); KeyRange after = new KeyRange();
		getKeyRange(before, before_time); getKeyRange(after, after_time);
		return subRange( before.getPreviousID(), after.getNextID() );
	}

	/**
	 * Creates a subset of this KeyFrame data (from [lowerIndex,upperIndex]).
	 * An out of range lowerIndex yields only the first key, an out of range upperIndex
	 * yields only the key at lowerIndex.
	 * @param lowerIndex lower iterator index.
	 * @param upperIndex upper iterator index.
	 * @return Range as KeyFrame.
	 */
	public KeyFrame subRange(int lowerIndex, int upperIndex)
	{
		// Example with 5 keys: (7, 9) becomes (0, 0), and (2, 9) becomes (2, 2).
		if (lowerIndex >= size)
		{
			lowerIndex = 0;
			upperIndex = 0;
		}
		else if (upperIndex >= size)
		{
			upperIndex = lowerIndex;
		}

		return keys_subRange(lowerIndex, upperIndex);
	}

	/**
	 * Trims the capacity of this KeyFrame to its current size.
	 */
	public final void trimToSize()
	{
		keys_trimToSize();
	}
}

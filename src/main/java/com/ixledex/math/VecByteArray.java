/*
 * Stores a table of fixed-width byte rows in one flat array, with row r at bytes r*numComponents
 * up to (r+1)*numComponents. Rows are copied in and out through caller-supplied buffers, copied
 * between tables of equal width, picked by a boolean mask, or blended component by component
 * through Color4's byte and float conversions.
 */
package com.ixledex.math;

import java.util.Arrays;
import java.util.Iterator;

public class VecByteArray {
	private final byte[] data;
	
	public final int numComponents;
	public final int length;
	
	public VecByteArray(int numComponents, int length) {
		this.numComponents = numComponents;
		this.length = length;
		
		data = new byte[numComponents * length];
	}
	
	public VecByteArray(int numComponents, byte[] source) {
		this.numComponents = numComponents;
		this.length = source.length / numComponents;
		
		// The source array is kept, not copied, so writes through either reference show in both.
		data = source;
	}
	
	@Override
	public final VecByteArray clone() {
		VecByteArray array = new VecByteArray(numComponents, length);
		System.arraycopy(data, 0, array.data, 0, length * numComponents);
		return array;
	}
	
	/**
	 * trueCount sizes the result and must equal the number of true flags among the first length
	 * entries. For example, flags {true, false, true} with trueCount 2 keep rows 0 and 2 as rows 0
	 * and 1.
	 */
	public final VecByteArray filter(boolean[] array, int trueCount) {
		VecByteArray filtered = new VecByteArray(numComponents, trueCount);
		byte[] buffer = new byte[numComponents];
		int nextFilteredIndex = 0;
		for (int i = 0; i < length; ++i) {
			if (array[i]) {
				get(i, buffer);
				filtered.set(nextFilteredIndex, buffer);
				nextFilteredIndex++;
			}
		}
		return filtered;
	}
	
	public byte[] get(int row, byte[] out) {
		int index = row * numComponents;
		System.arraycopy(data, index, out, 0, numComponents);
		return out;
	}
	
	/**
	 * When start and end are the same object, the result is a plain copy of it. Otherwise start
	 * sets the row count, and end must have at least that many rows.
	 */
	public VecByteArray interpolate(VecByteArray start, VecByteArray end, float percent) {
		if (start == end) {
			if (this != start) {
				setElements(start.data);
			}
			
			return this;
		}
		
		byte[] startRow = new byte[numComponents];
		byte[] endRow = new byte[numComponents];
		
		for (int row = 0; row < start.length; ++row) {
			start.get(row, startRow);
			end.get(row, endRow);
			
			for (int component = 0; component < numComponents; ++component) {
				float s = Color4.byteToFloat(startRow[component]);
				float e = Color4.byteToFloat(endRow[component]);
				
				float result = s + ((e - s) * percent);
				byte converted = Color4.floatToByte(result);
				
				// The start row buffer holds the blended result, since each component is read
				// before it is overwritten.
				startRow[component] = converted;
            }
			
			set(row, startRow);
		}
		
		return this;
	}
	
	public final byte[] raw() {
		return data;
	}
	
	public void set(final int row, final byte[] values) {
		final int index = numComponents * row;
		System.arraycopy(values, 0, data, index, numComponents);
	}
	
	public void set(VecByteArray source, int from, int to) {
		if (source.numComponents != numComponents) {
			throw new IllegalArgumentException();
		}
		
		final int sourceIndex = numComponents * from;
		final int destIndex = numComponents * to;
		System.arraycopy(source.data, sourceIndex, data, destIndex, numComponents);
	}
	
	public void setElements(VecByteArray array, int startFrom, int startTo) {
		if (array.numComponents != numComponents) {
			throw new IllegalArgumentException();
		}
		
		final int sourceIndex = numComponents * startFrom;
		final int destIndex = numComponents * startTo;
		// Copies every source row from startFrom to the end. For example, source length 5 and
		// startFrom 2 copy 3 rows, placed from row startTo on. The local length hides the field.
		final int length = (array.length - startFrom) * numComponents;
		System.arraycopy(array.data, sourceIndex, data, destIndex, length);
	}
	
	public void setElements(final Iterable iterable) {
	    int index = 0;
	    byte[] row;
        for (Iterator<byte[]> iterator = iterable.iterator(); iterator.hasNext(); index++) {
            row = iterator.next();
    
            int startIndex = index * numComponents;
            System.arraycopy(row, 0, data, startIndex, numComponents);
        }
    }
	
	public void setElements(final byte[] values) {
	    System.arraycopy(values, 0, data, 0, length * numComponents);
    }
	
	public void setZero() {
		Arrays.fill(data, (byte)0);
	}
	
	public void setZero(final int row) {
		int start = row * numComponents;
		int end = start + numComponents;
		Arrays.fill(data, start, end, (byte)0);
	}
}

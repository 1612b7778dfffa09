/*
 * Holds the two keys around a sample time, their indices and the 0-1 fraction between them, and
 * yields either one key or an interpolation of the pair. After reset both values are null and both
 * IDs are -1. Values are stored and compared by reference, not copied.
 */
package com.ixledex.animation;

import com.ixledex.util.IData;

public class KeyRange implements Cloneable {
	private IData previous;
	private int previousID;
	private IData next;
	private int nextID;
	//Fraction
	private float fraction;
	
	public KeyRange() {
		reset();
	}
	
	/**
	 * Values are compared by identity, so two ranges holding equal but separate copies are not
	 * equal.
	 */
	@Override
	public final boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		
		if(obj == null || getClass() != obj.getClass()) {
			return false;
		}
		
		KeyRange other = (KeyRange)obj;
		
		return (previous == other.previous && next == other.next
				&& previousID == other.previousID && nextID == other.nextID
				&& fraction == other.fraction);
	}
	
	public final IData getNext() {
		return next;
	}
	
	public final int getNextID() {
		return nextID;
	}
	
	public final IData getPrevious() {
		return previous;
	}
	
	public final int getPreviousID() {
		return previousID;
	}
	
	/**
	 * Only a fraction of exactly 1 selects next; every other fraction selects previous.
	 */
	public final IData getSingleValue() {
		return fraction == 1 ? next : getPrevious();
	}
	
	public final int getSingleValueID() {
		//Next when at the end, otherwise previous
		return fraction == 1 ? nextID : previousID;
	}
	
	public final float getT() {
		return fraction;
	}
	
	/**
	 * Always returns a new object; in the blended case previous is cloned only to get a fresh
	 * object to interpolate into.
	 */
	public final IData getValue() {
		return isSingleValue() ? getSingleValue().clone() : previous.clone().interpolate(previous, next, fraction);
	}
	
	/**
	 * Writes into the caller's object instead of allocating.
	 */
	public final IData getValue(IData value) {
		if(isSingleValue()) {
			value.set(getSingleValue());
		} else {
			value.interpolate(previous, next, fraction);
		}
		
		return value;
	}
	
	public final boolean hasValue() {
		//Has value, if any of previous or next is different from null
		return (previous != null || next != null);
	}
	
	/**
	 * Uses only the IDs and the fraction, which equal ranges always share, and folds the high 32
	 * bits of the long into the result.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		long result = 1;
		
		result = prime * result + this.previousID;
		result = prime * result + this.nextID;
		result = prime * result + Float.floatToIntBits(this.fraction);
		
		return (int)(result ^ (result >> 32));
	}
	
	/**
	 * previous == next is also true when both are null.
	 */
	public final boolean isSingleValue() {
		//Is single value, if previous and next is same or time is at start or end
		return previous == next || fraction == 0 || fraction == 1;
	}
	
	public final void reset() {
		previous = null;
		previousID = -1;
		next = null;
		nextID = -1;
		fraction = 0;
	}
	
	public final KeyRange set(KeyRange range) {
		previous = range.previous;
		previousID = range.previousID;
		next = range.next;
		nextID = range.nextID;
		fraction = range.fraction;
		
		return this;
	}
	
	/**
	 * Reports whether any field differs, with the values compared by reference.
	 */
	public final boolean set(int previousID, IData previous, int nextID, IData next, float fraction) {
		//Detect if anything changed	
		final boolean changed = fraction != this.fraction
				|| previous != this.previous || next != this.next
				|| previousID != this.previousID || nextID != this.nextID;
		
		//Apply values
		this.previousID = previousID;
		this.previous = previous;
		this.nextID = nextID;
		this.next = next;
		this.fraction = fraction;
		
		return changed;
	}
	
	@Override
	public final String toString() {
		return super.toString() + "(" + previousID + "," + nextID + "," + fraction + ")";
	}
}

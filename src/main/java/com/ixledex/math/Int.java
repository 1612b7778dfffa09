/*
 * Boxes one mutable int behind get and set; clone makes an independent copy.
 */
package com.ixledex.math;

import com.ixledex.util.IValueCopy;

/**
 * Mutable int, as a sampler or int shader value.
 */
public final class Int implements IValueCopy
{
	private int value;
	
	public Int()
	{
	}
	
	public Int(int value)
	{
		this.value = value;
	}
	
	public final int get()
	{
		return value;
	}
	
	public final void set(int value)
	{
		this.value = value;
	}
	
	@Override
	public IValueCopy set(IValueCopy v)
	{
		// The cast throws ClassCastException for any value that is not an Int.
		value = ((Int)v).value;
		return this;
	}
	
	@Override
	public Int clone()
	{
		return new Int(value);
	}
}

/*
 * Holds one mutable float that set, add and interpolate change and clone copies. The Object
 * overload of interpolate casts its arguments and delegates to the IData one.
 */
package com.ixledex.math;

import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

/**
 * Mutable float, as an animated key value or a float shader value.
 */
public final class Percent implements IData
{
	private float value;
	
	public Percent()
	{
	}
	
	public Percent(float value)
	{
		this.value = value;
	}
	
	public final float get()
	{
		return value;
	}
	
	public final void set(float value)
	{
		this.value = value;
	}
	
	public final void set(int value)
	{
		this.value = value;
	}
	
	public final void add(float value)
	{
		this.value += value;
	}
	
	@Override
	public IValueCopy set(IValueCopy v)
	{
		value = ((Percent)v).value;
		return this;
	}
	
	@Override
	public Percent clone()
	{
		return new Percent(value);
	}
	
	@Override
	public IData interpolate(IData from, IData to, float progress)
	{
		// Example: from 2 to 6 at progress 0.25 gives 3. Progress outside 0..1 extrapolates rather
		// than clamps.
		value = MathFunc.interpolate(((Percent)from).value, ((Percent)to).value, progress);
		return this;
	}
	
	@Override
	public Object interpolate(Object from, Object to, float progress)
	{
		return interpolate((IData)from, (IData)to, progress);
	}
}

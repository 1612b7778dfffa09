package com.ixledex.math;

import com.ixledex.util.IValueCopy;

/**
 * Fixed count of 4x4 matrices packed in one float array, 16 column-major floats each, as a shader
 * mat4 array value.
 */
public final class Mat4x4Array implements IValueCopy
{
	public final int length;
	private final float[] values;
	
	public Mat4x4Array(int length)
	{
		this.length = length;
		this.values = new float[length * 16];
		for (int i = 0; i < length; i++)
			for (int j = 0; j < 16; j += 5)
				values[i * 16 + j] = 1f;
	}
	
	/** The backing array: writes to it change the matrices. */
	public final float[] raw()
	{
		return values;
	}
	
	@Override
	public IValueCopy set(IValueCopy v)
	{
		Mat4x4Array a = (Mat4x4Array)v;
		System.arraycopy(a.values, 0, values, 0, Math.min(values.length, a.values.length));
		return this;
	}
	
	@Override
	public Mat4x4Array clone()
	{
		Mat4x4Array c = new Mat4x4Array(length);
		System.arraycopy(values, 0, c.values, 0, values.length);
		return c;
	}
}

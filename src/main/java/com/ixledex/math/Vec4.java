package com.ixledex.math;

import com.ixledex.util.IValueCopy;

/**
 * Mutable float 4D vector, as a homogeneous point or a shader vec4 value.
 */
public class Vec4 implements IValueCopy
{
	public float x, y, z, w;
	
	public Vec4()
	{
		this(0f, 0f, 0f, 0f);
	}
	
	public Vec4(Vec3 v, float w)
	{
		this(v.x, v.y, v.z, w);
	}
	
	public Vec4(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	public final Vec4 set(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
	
	/**
	 * @param v x, y, z and w.
	 */
	public final Vec4 set(float[] v)
	{
		return set(v[0], v[1], v[2], v[3]);
	}
	
	@Override
	public IValueCopy set(IValueCopy v)
	{
		Vec4 a = (Vec4)v;
		return set(a.x, a.y, a.z, a.w);
	}
	
	/**
	 * this = a / b on all four components, w included.
	 */
	public final Vec4 divide(Vec4 a, float b)
	{
		return set(a.x / b, a.y / b, a.z / b, a.w / b);
	}
	
	@Override
	public Vec4 clone()
	{
		return new Vec4(x, y, z, w);
	}
}

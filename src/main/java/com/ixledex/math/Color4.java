package com.ixledex.math;

/**
 * RGBA color, each channel a float from 0 to 1.
 */
public class Color4
{
	// Shared colors, DO NOT MODIFY, use clone instead if needed
	public static final Color4 white = new Color4(1f, 1f, 1f, 1f), black = new Color4(0f, 0f, 0f, 1f),
			transparent = new Color4(0f, 0f, 0f, 0f), red = new Color4(1f, 0f, 0f, 1f),
			green = new Color4(0f, 1f, 0f, 1f), blue = new Color4(0f, 0f, 1f, 1f),
			yellow = new Color4(1f, 1f, 0f, 1f), cyan = new Color4(0f, 1f, 1f, 1f),
			magenta = new Color4(1f, 0f, 1f, 1f);
	
	public float r, g, b, a;
	
	public Color4()
	{
	}
	
	public Color4(float r, float g, float b, float a)
	{
		set(r, g, b, a);
	}
	
	/** An unsigned byte 0..255 as 0..1 */
	public static final float byteToFloat(byte value)
	{
		return (value & 0xff) / 255f;
	}
	
	/** 0..1 as an unsigned byte 0..255, rounded; out of range values are clamped. */
	public static final byte floatToByte(float value)
	{
		return (byte)(int)(MathFunc.clamp(value, 0f, 1f) * 255f + 0.5f);
	}
	
	/** Byte index of a color packed as 0xRRGGBBAA: 0 red, 1 green, 2 blue, 3 alpha. */
	public static final byte intToByte(int rgba32, int index)
	{
		return (byte)(rgba32 >>> (24 - 8 * index));
	}
	
	public final Color4 set(float r, float g, float b, float a)
	{
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}
	
	public final Color4 set(Color4 c)
	{
		return set(c.r, c.g, c.b, c.a);
	}
	
	public final Color4 set(Color3 c, float alpha)
	{
		return set(c.r, c.g, c.b, alpha);
	}
	
	/** From four unsigned bytes r, g, b, a. */
	public final Color4 set(byte[] rgba)
	{
		return set(byteToFloat(rgba[0]), byteToFloat(rgba[1]), byteToFloat(rgba[2]), byteToFloat(rgba[3]));
	}
	
	/** From four floats r, g, b, a. */
	public final Color4 set(float[] rgba)
	{
		return set(rgba[0], rgba[1], rgba[2], rgba[3]);
	}
	
	/** Writes r, g, b, a as unsigned bytes. */
	public final byte[] get(byte[] out)
	{
		out[0] = floatToByte(r);
		out[1] = floatToByte(g);
		out[2] = floatToByte(b);
		out[3] = floatToByte(a);
		return out;
	}
	
	@Override
	public Color4 clone()
	{
		return new Color4(r, g, b, a);
	}
}

package com.ixledex.io;

import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3i;
import com.ixledex.math.Vec4;
import com.ixledex.math.Vec4i;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Reads and writes the values of the text formats (XML and JSON attributes, text models). A list of
 * values is written separated by commas and read separated by commas, semicolons or blanks (UI
 * colours are written "1;0;0;1"), so "1,0,0", "1;0;0" and "1 0 0" give the same values.
 */
public final class ParserUtils
{
	private static final String	SEPARATOR	= ",";

	/**
	 * The class loader of the assets being loaded on each thread, or null
	 */
	private static final ThreadLocal	context		= new ThreadLocal();

	private ParserUtils()
	{
	}

	/**
	 * Splits a list; an empty or blank text is an empty list.
	 */
	private static String[] split(String value)
	{
		final String trimmed = value.trim();
		return (trimmed.length() == 0) ? new String[0] : trimmed.split("[\\s,;]+");
	}

	/**
	 * Parses exactly count floats.
	 */
	private static float[] parseFloats(String value, int count)
	{
		final float[] values = parseFloats(value);
		if(values.length != count)
		{
			throw new NumberFormatException("Expected " + count + " values: " + value);
		}
		return values;
	}

	private static String join(Object... values)
	{
		final StringBuilder builder = new StringBuilder();
		for(int i = 0; i < values.length; i++)
		{
			if(i > 0)
			{
				builder.append(SEPARATOR);
			}
			builder.append(values[i]);
		}
		return builder.toString();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean parseBool(String value)
	{
		return Boolean.parseBoolean(value.trim());
	}

	public static boolean[] parseBools(String value)
	{
		final String[] tokens = split(value);
		final boolean[] values = new boolean[tokens.length];
		for(int i = 0; i < tokens.length; i++)
		{
			values[i] = parseBool(tokens[i]);
		}
		return values;
	}

	public static int parseInt(String value)
	{
		return Integer.parseInt(value.trim());
	}

	public static int[] parseInts(String value)
	{
		final String[] tokens = split(value);
		final int[] values = new int[tokens.length];
		for(int i = 0; i < tokens.length; i++)
		{
			values[i] = parseInt(tokens[i]);
		}
		return values;
	}

	/**
	 * Reads a hexadecimal int with or without its "0x" prefix, up to 0xffffffff.
	 */
	public static int parseHexInt(String value)
	{
		String hex = value.trim();
		if(hex.startsWith("0x") || hex.startsWith("0X"))
		{
			hex = hex.substring(2);
		}
		return (int)Long.parseLong(hex, 16);
	}

	public static long parseLong(String value)
	{
		return Long.parseLong(value.trim());
	}

	public static float parseFloat(String value)
	{
		return Float.parseFloat(value.trim());
	}

	public static float[] parseFloats(String value)
	{
		final String[] tokens = split(value);
		final float[] values = new float[tokens.length];
		for(int i = 0; i < tokens.length; i++)
		{
			values[i] = Float.parseFloat(tokens[i]);
		}
		return values;
	}

	public static double parseDouble(String value)
	{
		return Double.parseDouble(value.trim());
	}

	public static Vec2 parseVec2(String value)
	{
		final float[] v = parseFloats(value, 2);
		return new Vec2(v[0], v[1]);
	}

	public static Vec2i parseVec2i(String value)
	{
		final int[] v = parseInts(value);
		if(v.length != 2)
		{
			throw new NumberFormatException("Expected 2 values: " + value);
		}
		return new Vec2i(v[0], v[1]);
	}

	public static Vec3 parseVec3(String value)
	{
		final float[] v = parseFloats(value, 3);
		return new Vec3(v[0], v[1], v[2]);
	}

	public static Vec3i parseVec3i(String value)
	{
		final int[] v = parseInts(value);
		if(v.length != 3)
		{
			throw new NumberFormatException("Expected 3 values: " + value);
		}
		return new Vec3i(v[0], v[1], v[2]);
	}

	public static Vec4 parseVec4(String value)
	{
		final float[] v = parseFloats(value, 4);
		return new Vec4(v[0], v[1], v[2], v[3]);
	}

	public static Vec4i parseVec4i(String value)
	{
		final int[] v = parseInts(value);
		if(v.length != 4)
		{
			throw new NumberFormatException("Expected 4 values: " + value);
		}
		return new Vec4i(v[0], v[1], v[2], v[3]);
	}

	public static Quat parseQuat(String value)
	{
		final float[] v = parseFloats(value, 4);
		return new Quat(v[0], v[1], v[2], v[3]);
	}

	public static Color3 parseColor3(String value)
	{
		final float[] v = parseFloats(value, 3);
		return new Color3(v[0], v[1], v[2]);
	}

	/**
	 * Reads r, g, b and a; without a the color is opaque.
	 */
	public static Color4 parseColor4(String value)
	{
		final float[] v = parseFloats(value);
		if(v.length == 3)
		{
			return new Color4(v[0], v[1], v[2], 1.0f);
		}
		else if(v.length == 4)
		{
			return new Color4(v[0], v[1], v[2], v[3]);
		}
		throw new NumberFormatException("Expected 3 or 4 values: " + value);
	}

	/**
	 * Reads the names of constants of the given enum class into an array of that class.
	 */
	public static Object parseEnums(Class enumClass, String value)
	{
		final String[] tokens = split(value);
		final Object values = Array.newInstance(enumClass, tokens.length);
		for(int i = 0; i < tokens.length; i++)
		{
			Array.set(values, i, Enum.valueOf(enumClass, tokens[i]));
		}
		return values;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	public static String writeBool(boolean value)
	{
		return Boolean.toString(value);
	}

	public static String writeBools(boolean[] values)
	{
		final Object[] objects = new Object[values.length];
		for(int i = 0; i < values.length; i++)
		{
			objects[i] = Boolean.valueOf(values[i]);
		}
		return join(objects);
	}

	public static String writeInt(int value)
	{
		return Integer.toString(value);
	}

	public static String writeInts(int[] values)
	{
		final Object[] objects = new Object[values.length];
		for(int i = 0; i < values.length; i++)
		{
			objects[i] = Integer.valueOf(values[i]);
		}
		return join(objects);
	}

	public static String writeHexInt(int value)
	{
		return "0x" + Integer.toHexString(value);
	}

	public static String writeFloat(float value)
	{
		return Float.toString(value);
	}

	public static String writeFloats(float[] values)
	{
		final Object[] objects = new Object[values.length];
		for(int i = 0; i < values.length; i++)
		{
			objects[i] = Float.valueOf(values[i]);
		}
		return join(objects);
	}

	public static String writeVec2(Vec2 v)
	{
		return join(v.x, v.y);
	}

	public static String writeVec3(Vec3 v)
	{
		return join(v.x, v.y, v.z);
	}

	public static String writeVec3i(Vec3i v)
	{
		return join(v.x, v.y, v.z);
	}

	public static String writeVec4(Vec4 v)
	{
		return join(v.x, v.y, v.z, v.w);
	}

	public static String writeQuat(Quat q)
	{
		return join(q.x, q.y, q.z, q.w);
	}

	public static String writeColor3(Color3 c)
	{
		return join(c.r, c.g, c.b);
	}

	public static String writeEnums(Enum[] values)
	{
		final Object[] names = new Object[values.length];
		for(int i = 0; i < values.length; i++)
		{
			names[i] = values[i].name();
		}
		return join(names);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Orders two strings, null first.
	 */
	public static int compare(String a, String b)
	{
		if(a == null || b == null)
		{
			return (a == b) ? 0 : (a == null) ? -1 : 1;
		}
		return a.compareTo(b);
	}

	public static File createTempFile(String base, String ext) throws IOException
	{
		return File.createTempFile(base, ext);
	}

	/**
	 * Loads a class through the class loader set for this thread by {@link #setContext}, or the
	 * engine's own.
	 */
	public static Class forName(String className) throws ClassNotFoundException
	{
		ClassLoader loader = (ClassLoader)context.get();
		if(loader == null)
		{
			loader = ParserUtils.class.getClassLoader();
		}
		return Class.forName(className, true, loader);
	}

	/**
	 * Sets the class loader that {@link #forName} uses on this thread; null resets it.
	 */
	public static void setContext(ClassLoader loader)
	{
		context.set(loader);
	}

	/**
	 * The cause itself when it is an IOException, else an IOException wrapping it.
	 */
	public static IOException toIOException(Throwable cause)
	{
		return (cause instanceof IOException) ? (IOException)cause : new IOException(cause.toString(), cause);
	}

	public static IOException toIOException(String message, Throwable cause)
	{
		return new IOException(message, cause);
	}

	/**
	 * Lets other threads run while the caller waits in a loop.
	 */
	public static void yield()
	{
		try
		{
			Thread.sleep(1);
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}

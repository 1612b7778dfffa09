package com.ixledex.io.log;

import java.io.PrintStream;

/**
 * Engine log. Messages go to the standard output, stack traces to the standard error.
 */
public final class Log
{
	private static final PrintStream out = System.out;
	
	private Log()
	{
	}
	
	public static final void print(String message)
	{
		out.print(message);
	}
	
	public static final void println(String message)
	{
		out.println(message);
	}
	
	public static final void printf(String format, Object... args)
	{
		out.printf(format, args);
	}
	
	public static final void printStack(Throwable t)
	{
		t.printStackTrace();
	}
}

package com.ixledex.io;

/**
 * Hooks into the opening and closing of a {@link Stream}. On {@link StreamOpenState#Opening} and
 * {@link StreamOpenState#NotFound} the callback may return another stream to read instead of the
 * given one; it returns the given stream to leave it as it is. It never returns null.
 */
public interface IStreamCallback
{
	public static enum StreamCloseState
	{
		Closed,
		CloseFailed
	}

	public static enum StreamOpenState
	{
		Opening,
		NotFound,
		OpenFailed,
		Opened
	}

	public void close(StreamCloseState closeState, Stream stream);

	public Stream open(StreamOpenState openState, Stream stream);
}

package com.ixledex.io;

/**
 * Told of each stream that a reader or a writer accesses.
 */
public interface IStreamAccessListener
{
	public void onStreamAccess(Stream stream);
}

package com.ixledex.io;

import com.ixledex.util.Array;

/**
 * Base settings shared by all readers: the stream to read, its id and format, the decryption key
 * and the listeners told of each stream accessed.
 */
public class ReaderSettings
{
	public Stream	stream;
	public byte[]	key;
	/**
	 * The id of the asset, or null to use the path of the stream.
	 */
	public String	id;
	/**
	 * The format extension, or null to use the extension of the stream.
	 */
	public String	formatExt;

	private final Array	streamListeners	= new Array(0);

	public ReaderSettings(Stream stream)
	{
		this.stream = stream;
	}

	public final void fireStreamAccess_(Stream stream)
	{
		for(IStreamAccessListener listener : (Iterable<IStreamAccessListener>)this.streamListeners)
		{
			listener.onStreamAccess(stream);
		}
	}

	public final String getFormatExtension()
	{
		return (this.formatExt != null) ? this.formatExt : this.stream.getExtension();
	}

	public final String getId()
	{
		return (this.id != null || this.stream == null) ? this.id : this.stream.getPath();
	}

	/**
	 * Notifies the listeners of the given settings too, as a clone does.
	 */
	public final void setStreamListeners(ReaderSettings from)
	{
		this.streamListeners.set(from.streamListeners);
	}
}

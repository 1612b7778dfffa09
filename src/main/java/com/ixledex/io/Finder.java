package com.ixledex.io;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Finder
{
	/**
	 * Equality and hashCode use only the folder string, so adding the same folder twice returns
	 * false from addFolder.
	 */
	static final class FolderCallback implements FinderCallback
	{
		protected final String folder;

		/**
		* Constructor
		* @param folder the folder string
		*/
		FolderCallback(String folder)
		{
			this.folder = folder;
		}

		@Override
		public final boolean equals(Object obj)
		{
			if(this == obj)
			{
				return true;
			}
			else if(obj == null || getClass() != obj.getClass())
			{
				return false;
			}

			FolderCallback other = (FolderCallback)obj;
			return this.folder.equals(other.folder);
		}

		@Override
		public final Stream find(Stream stream)
		{
			// Combines this folder with the stream's path.
			return new Stream(folder, stream.getPath());
		}

		@Override
		public final int hashCode()
		{
			return folder.hashCode();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * The callback finding or adapting a {@code Stream}
	 */
	public interface FinderCallback
	{

		/**
		 * Given a {@code stream} find or adapt to it's real version
		 *
		 * @param stream the {@code stream} to be adapted
		 *
		 * @return the new adapted {@code stream}
		 */
		Stream find(Stream stream);

	}

	//////////////////////////////////////////////////////////////////////////////////

	private final ReentrantReadWriteLock	lock;
	/**
	 * A HashSet, so find tries the callbacks in an unspecified order, not in insertion order.
	 */
	private final HashSet					callbacks;

	protected IStreamCallback				streamCallback;

	//////////////////////////////////////////////////////////////////////////////////

	public Finder()
	{
		super();
		this.lock = new ReentrantReadWriteLock();
		this.callbacks = new HashSet();
	}

	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Adds the callback to the finders list for finding {@code streams} URI.
	 *
	 * @param callback the callback to add
	 * @return true if the callback was not already added
	 */
	public boolean addCallback(FinderCallback callback)
	{
		this.lock.writeLock().lock();
		try
		{
			return this.callbacks.add(callback);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Add the given folder URI to the scanned locations areas.
	 * <br><br>
	 * If two resources with identical path have the same name then the result resource is undefined
	 *
	 * @param link the path to the folder or archive
	 * @return true if the folder has been added
	 */
	public boolean addFolder(String link)
	{
		// Strips these prefixes anywhere in the link, so "zip:/a.zip" and "/a.zip" count as the
		// same folder.
		link = link.replace("zip:", "").replace("gz:", "").replace("lzma:", "");
		return addCallback(new FolderCallback(link));
	}

	/**
	 * Tries to found the given stream URI in the link previously added.
	 * Method is threadsafe however if two resources have the same path and are within different link
	 * then the resulting stream may be different (but a copy of) the one other resources found
	 *
	 * @param path the path to the resource
	 * @return the found stream or null
	 */
	public Stream find(String path)
	{
		Stream stream = new Stream(path);

		// A stream that already exists is returned as is. No callback is consulted and
		// streamCallback is not attached.
		if(stream.exists())
		{
			// item was found as native file
			return stream;
		}
		else
		{
			// item was not found as native file yet,
			// so let's try the link in order.
			Stream targetstream = null;
			this.lock.readLock().lock();
			try
			{
				for(Iterator it = this.callbacks.iterator(); it.hasNext();)
				{
					FinderCallback cb = (FinderCallback)it.next();
					targetstream = cb.find(stream);

					// Attached to every candidate before its existence check, including candidates
					// that are then discarded.
					if(this.streamCallback != null)
					{
						targetstream.addStreamCallback(this.streamCallback);
					}

					// Break if we found it in this callback
					if(targetstream.exists())
					{
						// The real stream is preferred when one is set.
						if(targetstream.getRealStream() != null)
						{
							targetstream = targetstream.getRealStream();
						}
						return targetstream;
					}
				}

			}
			finally
			{
				this.lock.readLock().unlock();
			}

			targetstream = null;
			return targetstream;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////

	public IStreamCallback getStreamCallback()
	{
		return this.streamCallback;
	}

	/**
	 * Removes the {@code folder} from the current finders.
	 * <br>
	 * Folders are root locations were {@code streams} may be found.
	 *
	 * @param folder the {@code folder} to remove from the current finders
	 * @return true if {@code folder} successfully found and removed
	 */
	public boolean removeFolder(String folder)
	{
		FolderCallback fcb = null;
		// Searched under the read lock and removed under the write lock afterwards. If another
		// thread removes the callback in between, removedCallback returns false. The folder must
		// match the stored form, with prefixes already stripped.
		this.lock.readLock().lock();
		try
		{
			Iterator it = this.callbacks.iterator();
			while(it.hasNext())
			{
				FinderCallback cb = (FinderCallback)it.next();

				if(cb instanceof FolderCallback)
				{
					fcb = (FolderCallback)cb;
					if(fcb.folder.equals(folder))
					{
						break;
					}
					else
					{
						// Reset the pointer for next turn
						fcb = null;
					}
				}
			}
		}
		finally
		{
			this.lock.readLock().unlock();
		}

		boolean success = fcb != null;
		if(success)
		{
			success &= removedCallback(fcb);
		}
		return success;
	}

	/**
	 * Removes callback from the list of finders
	 *
	 * @param callback the callback to remove
	 * @return true if callback removed
	 */
	public boolean removedCallback(FinderCallback callback)
	{
		this.lock.writeLock().lock();
		try
		{
			return this.callbacks.remove(callback);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Sets the stream callback added to the streams found through the callbacks
	 *
	 * @param streamCallback the stream callback, or null
	 */
	public void setStreamCallback(IStreamCallback streamCallback)
	{
		this.streamCallback = streamCallback;
	}
}

package com.ixledex.io;

import com.ixledex.io.log.Log;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.threading.WorkerQueue;

import app.render.StreamOpenCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@code Cache} allows to download {@code stream} from {@link AsyncStream} and
 * store them automatically in a local cache for further reuse.
 * <br>
 * <br>The {@code Cache} will download a {@code stream} if it's not already in cache or
 * if its timestamp is different than the one of the local cache file.
 * <br>
 * <br>You can decide to clear the cache, when instantiating a cache  using the
 * {@link System#setProperty(String, String)} method with {@link Cache#CACHE_CLEAR_PROPERTY}
 * key.
 */
public final class Cache
{
	/**
	* The property key of the cache name property, default value ("ixledex_cache")
	*/
	public static final String	CACHE_NAME_PROPERTY			= "jouvieje.cache.name";

	/**
	* The property key of the cache base property, default value ("")
	*/
	public static final String	CACHE_BASE_PROPERTY			= "jouvieje.cache.base";

	/**
	* The property key of the clear property, default value ("false"), true to clear the Cache
	*/
	public static final String	CACHE_CLEAR_PROPERTY		= "jouvieje.cache.clear";

	/**
	* The property key of the expiracy property, default value ("true"), true to activate cache timestamp check
	*/
	public static final String	CACHE_EXPIRACY_PROPERTY		= "jouvieje.cache.expiracy";

	/**
	* The property key of the numThreads property, default value ("1")
	*/
	public static final String	CACHE_NUMTHREADS_PROPERTY	= "jouvieje.cache.numThreads";

	/**
	* The property key of the numRetry property, default value ("1")
	*/
	public static final String	CACHE_NUMRETRY_PROPERTY		= "jouvieje.cache.numRetry";

	/**
	 * Registers the cache stream callback on Stream when the class is loaded, so it is in place
	 * before the first instance is built.
	 */
	static
	{
		Stream.setCacheStreamCallback(new StreamOpenCallback());
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	* The unique {@code Cache} instance
	*/
	private static Cache						instance			= null;

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	* A reference to the cache dir
	*/
	protected final File						cacheDir;
	/**
	* The path in the {@code stream} to keep for cache
	* <br><br>For example, with {@code "/net/"} as cache base, a {@code stream} located in
	* {@code ".../net/folder/"} is stored in the {@code "folder"} sub-directory of the cache dir
	*/
	protected final String						cacheBase;
	/**
	* If true then cache timestamp check is activated
	*/
	protected final boolean						cacheExpiracy;
	/**
	* number of {@code retries} before failing to access a {@code stream}
	*/
	public final int							numRetries;

	/**
	* Callback for finding the {@code stream} to download
	*/
	protected Finder.FinderCallback				finderCallback;
	/**
	* Number of bytes downloaded since the creation of the {@code Cache} (copied, written on disk)
	*/
	protected volatile long						bytesDownloaded;
	/**
	* Number of bytes to download, if the {@link Cache} know what have to be downloaded,
	* otherwise this is 0 (if all {@code streams} size are unknown by the {@link Cache})
	*/
	protected volatile long						bytesToDownload;

	/**
	* The {@code AsyncStream}s map
	*/
	protected final HashMap						asyncStreamMap;

	/**
	* Files that have already been checked
	*/
	protected final Set							streamValid;

	/**
	* The {@code worker} that queue and execute {@code AsyncStreams}
	*/
	public final IWorker						worker;

	////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructs the {@code Cache}
	 */
	private Cache(String name, String cacheBase, boolean cacheExpiracy, int numThreads, int numRetries)
	{
		// The cache dir is "<java.io.tmpdir>/<name>/", e.g. "/tmp" and the default name give
		// "/tmp/ixledex_cache/". mkdirs returns false when the directory already exists,
		// which is the normal case on reuse.
		String tmpDir = System.getProperty("java.io.tmpdir");
		String cacheDirName = tmpDir + File.separator + name + File.separator;
		cacheDir = new File(cacheDirName);
		cacheDir.mkdirs();
		// Lower-cased here because getCacheFile lower-cases the location before searching, so
		// matching the base ignores case.
		this.cacheBase = cacheBase.toLowerCase();
		this.cacheExpiracy = cacheExpiracy;
		this.numRetries = numRetries;

		finderCallback = null;
		bytesDownloaded = 0;
		bytesToDownload = 0;

		asyncStreamMap = new HashMap();
		streamValid = Collections.synchronizedSet(new HashSet());

		// Any positive count gets a dispatcher with that many threads; zero or a negative value
		// falls back to a WorkerQueue.
		if(numThreads > 0)
		{
			worker = new WorkerDispatcher(numThreads, "DownloadThread");
		}
		else
		{
			worker = new WorkerQueue("DownloadThread");
		}
	}

	//////////////////////////////////////////////////////////////////////////////////

	/**
	* Applies the finder callback to the given {@code stream}
	* @param stream the {@code stream} to apply the finder
	* @return the new {@code stream}, the original {@code stream} if no {@link Finder.FinderCallback} is set
	*/
	private final Stream applyFinder(Stream stream)
	{
		// get and queue both pass streams through here, so the map key is always the stream after
		// the finder has mapped it.
		return (finderCallback != null) ? this.finderCallback.find(stream) : stream;
	}

	/**
	* Returns the {@code part file} of the given {@code stream}
	*
	* @param stream the {@code stream} to get the {@code part file}
	* @return the {@code part file}
	*/
	private final File partFileFor(Stream stream)
	{
		// The part file name comes only from the path's hash, e.g. "1234.part", so storeInCache
		// can derive it again from the same stream. Distinct paths with equal hash codes share one
		// part file.
		int hashcode = stream.getPath().hashCode();
		File partFile = new File(cacheDir, hashcode + ".part");
		return partFile;
	}

	//////////////////////////////////////////////////////////////////////////////////

	/**
	* Recursively deletes all the elements of the specified directory.
	*
	* @param directory The directory to delete files from
	*/
	private final void deleteRecursively(File directory)
	{
		File[] children = directory.listFiles();
		for(File child : children)
		{
			if(child.isDirectory())
			{
				deleteRecursively(child);
			}
			// Children are emptied first because File.delete only removes empty directories. The
			// cache dir itself is kept.
			child.delete();
		}
	}

	/**
	* Returns the {@code File} from the given {@code stream}
	*
	* @param stream the {@code stream} to convert in file
	* @return the {@code File} from the {@code stream}
	*/
	private final File getCacheFile(Stream stream)
	{
		// With cacheBase "/net/" and a location ".../net/folder/", base becomes "folder/" and the
		// file is cacheDir/folder/<expected name>. With an empty cacheBase, or when the base is
		// absent from the location, the file sits directly in cacheDir.
		String path = stream.getLocation();
		String base = "";
		if(cacheBase.length() > 0)
		{
			int sep = path.toLowerCase().indexOf(this.cacheBase);
			if(sep != -1)
			{
				base = path.substring(sep + cacheBase.length());
				base.replace("/", File.separator);
				// Ensures the expected name becomes a child of the sub-directory rather than a
				// suffix of its name.
				if(base.length() > 0 && !base.endsWith(File.separator))
				{
					base = base + File.separator;
				}
			}
		}

		File file = new File(cacheDir, base + stream.getExpectedName());
		return file;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The method that returns the single instance of {@code Cache}.
	 * <br><br>This method respect the Singleton Design Pattern : It does not instantiate
	 * several {@code Cache} instances.
	 *
	 * @return the unique instance of {@code Cache}
	 */
	public static synchronized Cache get()
	{
		// Created on first call only. System properties read here have no effect once the instance
		// exists, including the clear flag.
		if(instance == null)
		{
			String cacheName = System.getProperty(CACHE_NAME_PROPERTY, "ixledex_cache");
			String cacheBase = System.getProperty(CACHE_BASE_PROPERTY, "");
			boolean cacheExpiracy = Boolean.valueOf(System.getProperty(CACHE_EXPIRACY_PROPERTY, "true"));
			// Integer.valueOf throws NumberFormatException when these properties are not numbers.
			int numThreads = Integer.valueOf(System.getProperty(CACHE_NUMTHREADS_PROPERTY, "1"));
			int numRetries = Integer.valueOf(System.getProperty(CACHE_NUMRETRY_PROPERTY, "1"));

			instance = new Cache(cacheName, cacheBase, cacheExpiracy, numThreads, numRetries);
			boolean clear = Boolean.valueOf(System.getProperty(CACHE_CLEAR_PROPERTY, Boolean.FALSE.toString()));
			if(clear)
			{
				instance.clear();
			}
		}
		return instance;
	}

	/**
	* Clears the cache, recursively deletes all files in the cache directory.
	* <br><br><u>Warning:</u><br>Be sure to wait the end of all {@link AsyncStream}s if
	* you do that on the fly !
	*/
	public final void clear()
	{
		deleteRecursively(cacheDir);
	}

	/**
	* Mainly used to stop the internal {@code worker}
	* @see IWorker#stop()
	*/
	@Override
	protected final void finalize() throws Throwable
	{
		worker.stop();
		super.finalize();
	}

	/**
	* Returns an {@link AsyncStream} that will download the given {@code stream}
	*
	* @param stream the wanted {@code stream} to download
	* @return an {@link AsyncStream} for the given {@code stream}
	*/
	public final AsyncStream get(Stream stream)
	{
		stream = applyFinder(stream);
		// Lookup and insert happen under one lock, so concurrent callers with equal streams get
		// the same AsyncStream. Keys rely on Stream equals and hashCode.
		synchronized(asyncStreamMap)
		{
			AsyncStream asyncStream = (AsyncStream)asyncStreamMap.get(stream);
			if(asyncStream == null)
			{
				asyncStream = new AsyncStream(stream);
				asyncStreamMap.put(stream, asyncStream);
			}
			return asyncStream;
		}
	}

	/**
	 * Returns the {@code Stream} from the cache or null
	 *
	 * @param stream the {@code stream} to get from the conversion
	 *
	 * @return a {@code Stream} if the given {@code stream} already exists in cache, otherwise null
	 */
	protected final Stream getFromCache(Stream stream)
	{
		Stream cached = null;

		File f = getCacheFile(stream);
		if(f.exists())
		{
			// Only an existing local file yields a stream. Its cache callback is removed so it is
			// treated as a plain local stream.
			cached = new Stream(f.getAbsolutePath());
			cached.removeCacheStreamCallback();
		}
		return cached;
	}

	/**
	* Gets the number of bytes downloaded since the creation of the {@code Cache}
	*
	* @return the number of downloaded bytes
	*/
	public final long getNumBytesDownloaded()
	{
		return bytesDownloaded;
	}

	/**
	* Gets the number of bytes to download if it is possible to know it, otherwise this is 0 value
	*
	* @return the number of bytes to download
	*/
	public final long getNumBytesToDownload()
	{
		return bytesToDownload;
	}

	/**
	* Gets the number of elements in queue
	*
	* @return the number of elements in queue
	*/
	public final int getQueueSize()
	{
		return worker.getQueueSize();
	}

	/**
	* Removes the cached information of the given {@code stream}
	*
	* @param stream the {@code stream} to remove from the cache
	* @return true if the cache has been invalidated
	*/
	protected final boolean invalidateCache(Stream stream)
	{
		// Deletes the file at the stream's own path. Returns false when nothing was deleted.
		String cachedPath = stream.getPath();
		File cachedFile = new File(cachedPath);
		return cachedFile.delete();
	}

	/**
	* Returns true if the cache timestamp check is activated
	* @return true if the cache timestamp check is activated
	*/
	public final boolean isCacheExpiracy()
	{
		return cacheExpiracy;
	}

	/**
	* Returns true if the queue is empty
	*
	* @return true if the queue is empty
	*/
	public final boolean isQueueEmpty()
	{
		return worker.isQueueEmpty();
	}

	/**
	* Returns true if the worker is working
	*
	* @return true if the worker is working
	*/
	public final boolean isWorking()
	{
		return worker.isWorking();
	}

	/**
	* Queues an {@code AsyncStream} in the queue or not if it is already downloaded or is being downloaded
	*
	* @param stream the {@code stream} to download
	* @return the {@code AsyncStream} set for downloading
	*/
	public final AsyncStream queue(Stream stream)
	{
		AsyncStream asyncString = get(stream);
		queue(asyncString);
		return asyncString;
	}

	/**
	* Queues an {@code AsyncStream} in the queue or not if it is being computed
	*
	* @param asyncStream the {@code AsyncStream} to download
	* @return true if the {@code AsyncStream} has been queued
	*/
	public final boolean queue(AsyncStream asyncStream)
	{
		// A task that is already computing is not queued again. Otherwise the worker's own result
		// is returned.
		return (asyncStream.isComputing()) ? false : worker.queue(asyncStream);
	}

	/**
	* Return the {@code File} of the {@code part file} for the given {@code stream}
	* Used for downloading (like in {@link AsyncStream#download(Stream, File)})
	*
	* @param stream the {@code stream} to download
	* @return the {@code File} of the {@code part file}
	*/
	protected final File requestCacheFileFor(Stream stream)
	{
		File pFile = partFileFor(stream);
		// A stale part file from an earlier interrupted download is removed, so the new download
		// starts from nothing.
		if(pFile.exists())
		{
			pFile.delete();
		}
		return pFile;
	}

	/**
	 * Sets the {@link Finder.FinderCallback} for the Cache.
	 *
	 * @param callback the {@link Finder.FinderCallback} to set
	 * @return the previous {@link Finder.FinderCallback} of the Cache
	 */
	public final Finder.FinderCallback setFinderCallback(Finder.FinderCallback callback)
	{
		Finder.FinderCallback old = this.finderCallback;
		this.finderCallback = callback;
		return old;
	}

	/**
	 * This method stores the {@code stream} after downloaded in cache, the {@link java.io.File}
	 * is specified with the {@code partFile} of this {@code stream}
	 *
	 * @param orginalStream the {@code stream} to download in the cache
	 * @param timeStamp the timestamp of the {@code stream}
	 * @param partFile the {@code partFile} of the {@code stream} downloaded
	 *
	 * @return the downloaded {@code stream} stored in cache, the resulting {@code stream}
	 */
	protected final Stream storeInCache(Stream orginalStream, long timeStamp, File partFile)
	{
		File desiredFile = partFileFor(orginalStream);
		// The part file must be exactly the one partFileFor derives from this stream.
		if(desiredFile.compareTo(partFile) != 0)
		{
			throw new IllegalArgumentException("File did not match the stream to cache.");
		}

		File cachedFile = getCacheFile(orginalStream);

		// The old copy is removed first because File.renameTo may fail when the target exists.
		if(cachedFile.exists())
		{
			cachedFile.delete();
		}

		// Creates the sub-directories derived from cacheBase.
		cachedFile.getParentFile().mkdirs();

		if(!partFile.renameTo(cachedFile))
		{
			throw new RuntimeException("Fail to store in cache: " + partFile + " in " + cachedFile);
		}

		// Set item timestamp
		if(timeStamp != -1)
		{
			// Only -1 skips this step. Any other value, including 0, becomes the file's
			// modification time.
			cachedFile.setLastModified(timeStamp);
		}

		Stream cached = new Stream(cachedFile.getAbsolutePath());
		return cached;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * A {@link Task} linked to a {@link Cache} for downloading a {@code stream}
	 */
	public final class AsyncStream extends Task
	{
		/**
		* The {@code stream} checked in this {@code AsyncStream}
		*/
		private final Stream stream;

		/**
		* The owning {@code Cache}
		*/
		private Cache owner;

		private AsyncStream(Stream stream)
		{
			super();
			owner = Cache.this;
			this.stream = stream;
		}

		/**
		* Fetches the stream timestamp without downloading the whole stream
		*
		* @param stream the stream to get it's timestamp
		* @return the stream timestamp, 0 if unknown
		*/
		private static long fetchTimeStamp(Stream stream)
		{
			// 0 means unknown. process treats an unknown timestamp as a reason to keep the cached
			// copy.
			long timeStamp = 0;
			try
			{
				stream.open(true);
				timeStamp = stream.getInputStreamTimeStamp();
			}
			catch(Exception e)
			{
				// Timestamp stays unknown
			}
			finally
			{
				// Closed on every path, including after any exception. Any failure leaves the
				// timestamp at 0.
				stream.close();
			}
			return timeStamp;
		}

		/**
		* Downloads the stream to the given file
		*
		* @param stream the stream to download
		* @param partFile the file to write in
		* @return the stream timestamp
		* @throws IOException if an error occurs while downloading
		*/
		private final long download(Stream stream, File partFile) throws IOException
		{
			InputStream in = stream.open();
			long timeStamp = stream.getInputStreamTimeStamp();
			long streamSize = stream.getInputStreamSize();
			// A size of 0 or less counts as unknown and adds nothing to bytesToDownload.
			boolean hasSize = streamSize > 0;

			OutputStream out;
			try
			{
				out = new FileOutputStream(partFile);
			}
			catch(IOException e)
			{
				stream.close();
				throw e;
			}

			if(hasSize)
			{
				synchronized(owner)
				{
					owner.bytesToDownload += streamSize;
				}
			}

			int read = -1;
			byte[] copy = new byte[8192];
			long expectedSize = 0;

			try
			{
				while((read = in.read(copy)) != -1)
				{
					// Zero-length reads are skipped and count toward nothing.
					if(read > 0)
					{
						out.write(copy, 0, read);
						synchronized(owner)
						{
							owner.bytesDownloaded += read;
							if(hasSize)
							{
								owner.bytesToDownload -= read;
								expectedSize += read;
							}
						}
					}
				}
			}
			finally
			{
				if(hasSize)
				{
					// Cancels the pending amount whatever happened. For size 1000 with 600 bytes
					// read: +1000, -600, then +(600-1000), so the net change is 0. For 1200 bytes
					// read: +1000, -1200, then +200, also 0.
					synchronized(owner)
					{
						owner.bytesToDownload += (expectedSize - streamSize);
					}
				}
				// Both streams are closed even when reading fails. A partial part file stays on
				// disk until requestCacheFileFor deletes it.
				stream.close();
				out.close();
			}

			return timeStamp;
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

			AsyncStream other = (AsyncStream)obj;
			// Equality and hashCode follow the wrapped stream, so the map and the worker treat
			// tasks for equal streams as the same.
			return this.stream.equals(other.stream);
		}

		@Override
		public final int hashCode()
		{
			return stream.hashCode();
		}

		@Override
		public final Stream process() throws IOException
		{
			// Compare internal file with our file
			Cache c = Cache.get();
			// Works on a clone without the cache callback, so the cache callback is not applied to
			// the reads done here.
			Stream clone = stream.clone();
			clone.removeCacheStreamCallback();
			Stream cacheItem = c.getFromCache(clone);
			// With expiry on, a cached path is checked against the source at most once per Cache.
			// After that, streamValid skips the network call.
			if(c.isCacheExpiracy() && cacheItem != null && !owner.streamValid.contains(clone.getPath()))
			{
				// Grab timestamp
				File in = new File(cacheItem.getPath());
				long ts1 = in.lastModified();
				// Ask stream timeStamp (do NOT download it since it may be very big !)
				long ts2 = fetchTimeStamp(clone);

				// An unknown (0) or equal timestamp keeps the cached file. Any difference, newer
				// or older, drops it.
				if(ts2 == 0 || ts1 == ts2)
				{
					// Timestamp is unknown or equal
					owner.streamValid.add(clone.getPath());
				}
				else
				{
					// Something has changed remove the cache item
					c.invalidateCache(cacheItem);
					cacheItem = null;
				}
			}

			if(cacheItem == null)
			{
				Log.printf("DL: %s [%s]\n", clone.getName(), Thread.currentThread().getName());
				File partFile = c.requestCacheFileFor(clone);

				// The data first goes to the part file and is renamed into place only after a
				// complete download, so an interrupted download never appears as a cache file.
				long timeStamp = download(clone, partFile);

				cacheItem = c.storeInCache(clone, timeStamp, partFile);
			}

			return cacheItem;
		}

		@Override
		public final String toString()
		{
			return stream.getPath();
		}
	}
}

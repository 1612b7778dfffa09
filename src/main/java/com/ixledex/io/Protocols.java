package com.ixledex.io;

import com.ixledex.util.Array;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The protocols that open the path of a {@link Stream}, tried in this order:
 * <ul>
 * <li>{@code zip:<archive>!/<entry>} an entry of a zip archive, the archive being any stream path</li>
 * <li>a URL with a scheme, such as {@code http://host/a.xml} or {@code file:/a.xml}; these are the
 * remote streams that the download {@link Cache} copies to local files</li>
 * <li>a local file</li>
 * <li>a resource of the class path, with or without a leading separator</li>
 * </ul>
 */
public final class Protocols
{
	/**
	 * The input opened by a protocol; size and time stamp are -1 when unknown.
	 */
	public static final class ProtocolStream
	{
		public InputStream	is;
		public long			size;
		public String		name;
		public long			timeStamp;

		ProtocolStream(InputStream is, long size, String name, long timeStamp)
		{
			this.is = is;
			this.size = size;
			this.name = name;
			this.timeStamp = timeStamp;
		}
	}

	/**
	 * Opens the paths that it is compatible with.
	 */
	public static abstract class Protocol
	{
		public abstract boolean isCompatible(String path);

		public abstract URL openURL(String path, boolean requireExists) throws IOException;

		/**
		 * The name of the file that the path gives, as a local copy is named.
		 */
		public String getExpectedName(String path)
		{
			return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		}

		/**
		 * @throws IOException when the path can't be opened, FileNotFoundException when it doesn't
		 * exist
		 */
		public abstract ProtocolStream openStream(String path, boolean requireExists) throws IOException;

		public OutputStream openOut(String path) throws IOException
		{
			throw new IOException("Not supported: " + path);
		}
	}

	private static final String	ZIP			= "zip:";
	private static final String	ZIP_ENTRY	= "!/";

	private static final Protocols	instance	= new Protocols();

	/**
	 * The registered protocols, in the order Stream tries them
	 */
	public final Array/*<Protocol>*/ protocols;

	private Protocols()
	{
		this.protocols = Array.of(new ZipProtocol(), new UrlProtocol(), new FileProtocol(), new ClassPathProtocol());
	}

	public static Protocols get()
	{
		return instance;
	}

	/**
	 * True for a path with a URL scheme of two letters or more ("C:" is a drive).
	 */
	private static boolean hasScheme(String path)
	{
		final int colon = path.indexOf(':');
		if(colon < 2)
		{
			return false;
		}
		for(int i = 0; i < colon; i++)
		{
			if(!Character.isLetterOrDigit(path.charAt(i)) && "+-.".indexOf(path.charAt(i)) < 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Opens a URL, failing when an HTTP server answers anything but 200.
	 */
	private static ProtocolStream openURLStream(URL url, String name) throws IOException
	{
		final URLConnection connection = url.openConnection();
		if(connection instanceof HttpURLConnection)
		{
			final HttpURLConnection http = (HttpURLConnection)connection;
			if(http.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				http.disconnect();
				throw new FileNotFoundException(url + ": " + http.getResponseCode());
			}
		}
		final InputStream is = connection.getInputStream();
		// 0 when the time stamp is unknown, as the Cache expects
		return new ProtocolStream(is, connection.getContentLengthLong(), name, connection.getLastModified());
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	static final class FileProtocol extends Protocol
	{
		@Override
		public final boolean isCompatible(String path)
		{
			return !hasScheme(path);
		}

		@Override
		public final URL openURL(String path, boolean requireExists) throws IOException
		{
			final File file = new File(path);
			if(requireExists && !file.exists())
			{
				throw new FileNotFoundException(path);
			}
			return file.toURI().toURL();
		}

		@Override
		public final ProtocolStream openStream(String path, boolean requireExists) throws IOException
		{
			final File file = new File(path);
			// FileInputStream throws FileNotFoundException for a missing file or a directory
			return new ProtocolStream(new FileInputStream(file), file.length(), file.getName(), file.lastModified());
		}

		@Override
		public final OutputStream openOut(String path) throws IOException
		{
			return new FileOutputStream(path);
		}
	}

	static final class ClassPathProtocol extends Protocol
	{
		private static URL find(String path) throws FileNotFoundException
		{
			final URL url = Protocols.class.getClassLoader().getResource(Stream.removeFirstSeparator(path));
			if(url == null)
			{
				throw new FileNotFoundException("Not in the class path: " + path);
			}
			return url;
		}

		@Override
		public final boolean isCompatible(String path)
		{
			return !hasScheme(path);
		}

		@Override
		public final URL openURL(String path, boolean requireExists) throws IOException
		{
			return find(path);
		}

		@Override
		public final ProtocolStream openStream(String path, boolean requireExists) throws IOException
		{
			return openURLStream(find(path), getExpectedName(path));
		}
	}

	static final class UrlProtocol extends Protocol
	{
		@Override
		public final boolean isCompatible(String path)
		{
			return hasScheme(path) && !path.startsWith(ZIP);
		}

		@Override
		public final URL openURL(String path, boolean requireExists) throws IOException
		{
			return new URL(path);
		}

		/**
		 * The last segment of the URL path, without the query.
		 */
		@Override
		public final String getExpectedName(String path)
		{
			try
			{
				return super.getExpectedName(new URL(path).getPath());
			}
			catch(MalformedURLException e)
			{
				return super.getExpectedName(path);
			}
		}

		@Override
		public final ProtocolStream openStream(String path, boolean requireExists) throws IOException
		{
			return openURLStream(new URL(path), getExpectedName(path));
		}
	}

	/**
	 * Reads an entry of a zip archive through the archive's own stream, which can have any path.
	 */
	static final class ZipProtocol extends Protocol
	{
		@Override
		public final boolean isCompatible(String path)
		{
			return path.startsWith(ZIP) && path.indexOf(ZIP_ENTRY) > 0;
		}

		@Override
		public final URL openURL(String path, boolean requireExists) throws IOException
		{
			final int separator = path.indexOf(ZIP_ENTRY);
			final URL archive = new Stream(path.substring(ZIP.length(), separator)).buildURL();
			return new URL("jar:" + archive + path.substring(separator));
		}

		@Override
		public final ProtocolStream openStream(String path, boolean requireExists) throws IOException
		{
			final int separator = path.indexOf(ZIP_ENTRY);
			final String entryName = path.substring(separator + ZIP_ENTRY.length());
			// The archive skips the download cache, whose worker may be the thread running here
			final Stream archive = new Stream(path.substring(ZIP.length(), separator));
			archive.removeCacheStreamCallback();
			final ZipInputStream zis = new ZipInputStream(archive.open());
			try
			{
				for(ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
				{
					if(entry.getName().equals(entryName))
					{
						// Closing the entry's input closes the archive
						final InputStream is = new FilterInputStream(zis)
						{
							@Override
							public void close() throws IOException
							{
								try
								{
									super.close();
								}
								finally
								{
									archive.close();
								}
							}
						};
						return new ProtocolStream(is, entry.getSize(), getExpectedName(path), entry.getTime());
					}
				}
			}
			catch(IOException e)
			{
				try
				{
					zis.close();
				}
				catch(IOException suppressed)
				{
					e.addSuppressed(suppressed);
				}
				archive.close();
				throw e;
			}
			try
			{
				zis.close();
			}
			finally
			{
				archive.close();
			}
			throw new FileNotFoundException(path);
		}
	}
}

package com.ixledex.io;

import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;

import app.render.CountingInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Iterator;

/**
 * A resource addressed by a path string and opened through the registered protocols. Callbacks may
 * redirect it to another stream. It holds at most one open input at a time; size, position and
 * time stamp are -1 while closed or unknown.
 */
public final class Stream {
	public final static String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Both settings are global. The cache callback is added only to streams constructed after it
	 * is set. Position tracking is read when open() is called without an explicit flag.
	 */
	private static boolean trackPosition = false;
	private static IStreamCallback cacheCallback = null;

	public static long getPosition(Stream stream) {
		return stream.inputStreamPosition;
	}

	public static void setPosition(Stream stream, long position) {
		stream.inputStreamPosition = position;
	}

	/**
	 * A separator is appended in the style the location already uses, with forward slash winning
	 * when both appear. "a/b" gives "a/b/", "a\b" gives "a\b\", and "abc" gives "abc" plus the
	 * platform separator. An empty location stays empty, so a bare name is not made absolute.
	 */
	public static String appendsSeparator(String location) {
		if (location.length() > 0 && !location.endsWith("/") && !location.endsWith("\\")) {
			if (location.indexOf("/") >= 0) {
				location += "/";
			} else if (location.indexOf("\\") >= 0) {
				location += "\\";
			} else {
				location += File.separator;
			}
		}
		return location;
	}

	public static void copy(File source, File dest) throws IOException {
		if (dest.isDirectory()) {
			dest = new File(dest, source.getName());
		}
		FileInputStream fis  = new FileInputStream(source);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(dest);
		} catch (IOException e) {
			try {
				fis.close();
			} catch (Throwable t) {}
			throw e;
		}
		FileChannel ic = fis.getChannel();
		FileChannel oc = fos.getChannel();
		try {
			long size = source.length();
			// transferFrom may move fewer bytes than asked, so the loop continues from the reached
			// offset until the size read up front is covered.
			for (long progress = 0; progress < size;) {
				progress += oc.transferFrom(ic, progress, size - progress);
			}
		} finally {
			// Output and input are closed in separate blocks so that a failure closing one still
			// closes the other; close errors are dropped.
			try {
				oc.close();
				fos.close();
			} catch (Throwable e) {}
			try {
				ic.close();
				fis.close();
			} catch (Throwable e) {}
		}
		// Only reached when the copy completed, since an exception leaves through the finally
		// block.
		dest.setLastModified(source.lastModified());
	}

	/**
	 * Reads until end of stream in 128 KiB chunks; neither stream is closed here.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		final int bufferSize = 131072;
		byte[] buffer = new byte[bufferSize];
		while (true) {
			int count = in.read(buffer);
			if (count == -1) break;
			if (count > 0) out.write(buffer, 0, count);
		}
	}

	public static final boolean isTrackStreamPosition() {
		return trackPosition;
	}

	public static String removeFirstSeparator(String path) {
		// Strips every leading separator, so "//a" and "\/a" both give "a".
		while (path.startsWith("/") || path.startsWith("\\")) {path = path.substring(1);}
		return path;
	}

	public static String removeLastSeparator(String path) {
		while (path.endsWith("/") || path.endsWith("\\")) {path = path.substring(0, path.length() - 1);}
		return path;
	}

	public static final void setCacheStreamCallback(IStreamCallback callback) {
		cacheCallback = callback;
	}

	public static final void setTrackStreamPosition(boolean value) {
		trackPosition = value;
	}

	/**
	 * Read all bytes from the given stream into a String.
	 *
	 * @throws IOException When any exception occurs while reading the stream.
	 */
	public static final String streamToString(Stream stream) throws IOException {
		stream.open();
		try {
			return new String(stream.readFully());
		} finally {
			stream.close();
		}
	}

	private InputStream inputStream;
	private long inputStreamSize;
	private volatile long inputStreamPosition;
	private long inputStreamTimeStamp;
	private String inputStreamName;
	private final String path;
	private final com.ixledex.util.Array/*<IStreamCallback>*/ callbacks;
	private Stream realStream;

	public Stream(String path) {
		this((InputStream) null, path);
	}

	public Stream(String location, String name) {
		// Joins with exactly one separator: ("assets", "/img.png") gives "assets/img.png".
		this(appendsSeparator(location) + removeFirstSeparator(name));
	}

	/**
	 * A non-null input stream makes the new stream count as open, so open() returns it as it is
	 * without consulting callbacks or protocols.
	 */
	public Stream(InputStream is, String path) {
		this.inputStream = is;
		this.inputStreamSize = -1;
		this.inputStreamPosition = -1;
		this.inputStreamTimeStamp = -1;
		this.inputStreamName = null;
		this.path = path;
		this.callbacks = new com.ixledex.util.Array();
		if (cacheCallback != null) {
			addStreamCallback(cacheCallback);
		}
	}

	public final void addStreamCallback(IStreamCallback callback) {
		callbacks.add(callback);
	}

	/**
	 * Builds a URL from the path of this stream.
	 *
	 * @throws IOException When no compatible protocol can build the URL.
	 */
	public final URL buildURL() throws IOException {
		String path;
		// When a callback redirected the last open, the URL is built from the stream that was
		// actually read.
		if (realStream != null) {
			path = realStream.getPath();
		} else {
			path = getPath();
		}
		com.ixledex.util.Array/*<Protocols.Protocol>*/ protocols = Protocols.get().protocols;
		// Protocols are tried in registration order; one that is compatible but fails falls
		// through to the next.
		for (int i = 0; i < protocols.size(); i++) {
			Protocols.Protocol protocol = (Protocols.Protocol)protocols.get(i);
			if (protocol.isCompatible(path)) {
				try {
					return protocol.openURL(path, false);
				} catch (IOException e) {
				}
			}
		}
		throw new IOException("Invalid protocol for URL");
	}

	@Override
	public final Stream clone() {
		// The clone starts unopened; only the path and the callback list are carried over.
		Stream cloned = new Stream(path);
		cloned.callbacks.set(callbacks);
		return cloned;
	}

	/**
	 * Close the stream.
	 */
	public final void close () {
		// The input of a redirected stream is closed and cleared first, so that stream can be
		// opened again later.
		if (realStream != null && realStream.inputStream != null) {
			try {
				realStream.inputStream.close();
			} catch (IOException e) {
			}
			realStream.inputStream = null;
		}
		if (inputStream != null) {
			// Callbacks learn whether closing failed. They are only notified when this stream
			// actually held an input.
			boolean failed = true;
			try {
				inputStream.close();
				failed = false;
			} catch (IOException e) {
			}
			Iterator/*<IStreamCallback>*/ callbacks = this.callbacks.iterator();
			while (callbacks.hasNext()) {
				IStreamCallback callback = (IStreamCallback)callbacks.next();
				callback.close(failed ? IStreamCallback.StreamCloseState.CloseFailed : IStreamCallback.StreamCloseState.Closed, this);
			}
			inputStream = null;
		}
		// The state is reset even when nothing was open, so closing twice is harmless.
		this.inputStreamSize = -1;
		this.inputStreamPosition = -1;
		this.inputStreamTimeStamp = -1;
		this.inputStreamName = null;
	}

	/**
	 * Copies this stream to the specified file.  If the file already exists, it is overwritten. If the specified file is a directory, a file
	 * inside it is created with the name of the stream.
	 */
	public final File copyTo(File file, boolean ignoreIfDirectory) throws IOException {
		File parent = file.isDirectory() ? file : file.getParentFile();
		// The stream is opened here only when it is not already open, and is then closed again in
		// the finally block; an already open stream stays open.
		boolean fileIsStream = inputStream != null;
		if (!fileIsStream) {open();}

		String fileName;
		// With ignoreIfDirectory and a target that is not a directory, the target's own name is
		// kept. Otherwise the name comes from the stream that was read, preferring a redirected
		// one.
		if (ignoreIfDirectory && parent != file) {
			fileName = file.getName();
		} else if (realStream != null && realStream.path != null) {
			fileName = realStream.getName();
		} else fileName = getName();

		file = new File(parent, fileName);
		OutputStream output;
		try {
			output = new FileOutputStream(file);
		} catch (IOException e) {
			if (!fileIsStream) {close();}
			throw e;
		}
		// Captured before close() resets the field to -1, and applied only after the output is
		// closed so that writing does not overwrite it.
		long inputStreamTimeStamp = this.inputStreamTimeStamp;
		try {
			copy(inputStream, output);
		} finally {
			output.close();
			if (!fileIsStream) {close();}
		}

		// Apply the last modified time.
		if (inputStreamTimeStamp > 0) {file.setLastModified(inputStreamTimeStamp);}
		return file;
	}

	/**
	 * Copies this stream to another stream.
	 */
	public final void copyTo(Stream dest) throws IOException {
		// Same open and close ownership as the File variant; the destination output is always
		// closed.
		boolean destIsStream = inputStream != null;
		if (!destIsStream) {open();}
		OutputStream output;
		boolean outputOpened = false;
		try {
			output = dest.openOut();
			outputOpened = true;
		} finally {
			if (!outputOpened && !destIsStream) {close();}
		}
		try {
			copy(inputStream, output);
		} finally {
			output.close();
			if (!destIsStream) {close();}
		}
	}

	/**
	 * Copies this stream to the specified output stream. The output stream is not closed.
	 */
	public final void copyTo(OutputStream output) throws IOException {
		boolean fileIsStream = inputStream != null;
		if (!fileIsStream) { open(); }
		// Any exception from the copy is held until this stream is closed, then rethrown as an
		// IOException carrying only its message.
		Exception ex = null;
		try {
			copy(inputStream, output);
		}
		catch (Exception exception) {
			ex = exception;
		}
		if (!fileIsStream) { close(); }
		if (ex != null) { throw new IOException(ex.getMessage()); }
	}

	@Override
	public final boolean equals(Object object) {
		if (this == object) return true;
		else if (object == null || getClass() != object.getClass()) return false;
		else {
			Stream stream = (Stream) object;
			// Equality and hash use the path alone; open state and callbacks are ignored.
			return path.equals(stream.path);
		}
	}

	public final boolean exists() {
		boolean exists;
		try {
			// Opening with requireExists is the existence test. An already open stream counts as
			// existing and is closed here as well.
			exists = openChecked(this, true) != null;
		} catch (IOException e) {
			exists = false;
		}
		if (exists) close();
		return exists;
	}

	/**
	 * Returns the same stream as this, but where all the ..\ or ../ relative paths are flattened. Example : myFolder/myFolder2/../images ->
	 * myFolder/images.
	 *
	 * @param separatorChar The separator to use
	 * @return The new stream built or the current stream is the path is the same (No ..\ or ../ found with the right separator)
	 */
	public final Stream flattenRelativePath(final char separatorChar) {
		Stream origin = this;
		String flattenedPath = path;

		boolean recreateStream = false;
		// With '/' the pattern is "/../", four characters long, which is why 4 is added below.
		// Each occurrence removes itself and the directory before it: "a/b/../c" gives "a/c". With
		// no separator before it, the whole prefix goes: "b/../c" gives "c". A leading "../" has
		// no separator in front and is kept.
		String relativePathToRemove = new StringBuilder().append(separatorChar).append("..").append(separatorChar).toString();
		int previousRelativePathIndex;
		// Loops until no pattern remains, so "a/b/c/../../d" collapses in two passes to "a/d".
		while ((previousRelativePathIndex = flattenedPath.indexOf(relativePathToRemove)) >= 0) {
			int index = -1;

			for (int i = previousRelativePathIndex - 1; i >= 0; i--) {
				if (flattenedPath.charAt(i) == separatorChar) {
					index = i;
					break;
				}
			}

			recreateStream = true;
			if (index >= 0) {
				flattenedPath = flattenedPath.substring(0, index + 1) + flattenedPath.substring(previousRelativePathIndex + 4);
			} else {
				flattenedPath = flattenedPath.substring(previousRelativePathIndex + 4);
			}
		}
		if (recreateStream) {
			return new Stream(flattenedPath);
		}
		return origin;
	}

	/**
	 * Gets the name expected by the first compatible protocol, or the plain name if none is compatible.
	 */
	public final String getExpectedName() {
		com.ixledex.util.Array/*<Protocols.Protocol>*/ protocols = Protocols.get().protocols;
		for (int i = 0; i < protocols.size(); i++) {
			Protocols.Protocol protocol = (Protocols.Protocol) protocols.get(i);
			if (protocol.isCompatible(path)) {
				return protocol.getExpectedName(path);
			}
		}
		String name = getName();
		return name;
	}

	/**
	 * Returns the extension of the file or "" if none.
	 */
	public final String getExtension() {
		// The last dot in the file name is used: "a/b.png" gives "png".
		String name = getName();
		int dotIndex = name.lastIndexOf(".");
		return dotIndex != -1 ? name.substring(dotIndex + 1) : "";
	}

	/**
	 * Returns the name of the opened stream.
	 *
	 * @throws IllegalStateException When the stream is not opened.
	 */
	public final String getInputStreamName() {
		if (inputStream == null) throw new IllegalStateException();
		return inputStreamName;
	}

	/**
	 * Returns the current position of the stream. Returns -1 when {@link com.ixledex.io.Stream#isTrackStreamPosition()} is not enabled (by default).
	 *
	 * @throws IllegalStateException When the stream is not opened.
	 */
	public final long getInputStreamPosition() {
		if (inputStream == null) throw new IllegalStateException();
		return inputStreamPosition;
	}

	/**
	 * Returns the lenght of the stream.
	 *
	 * @throws IllegalStateException When the stream is not opened.
	 */
	public final long getInputStreamSize() {
		if (inputStream == null) throw new IllegalStateException();
		return inputStreamSize;
	}

	/**
	 * Returns the time stamp of the stream.
	 *
	 * @throws IllegalStateException When the stream is not opened.
	 */
	public final long getInputStreamTimeStamp() {
		if (inputStream == null) throw new IllegalStateException();
		return inputStreamTimeStamp;
	}

	/**
	 * Returns the parent path without the name or "" if this is a top level stream.
	 */
	public final String getLocation() {
		// The later of the two separators wins, so mixed paths work: "a/b\c" gives "a/b".
		int index = MathFunc.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
		return index != -1 ? path.substring(0, index) : "";
	}

	/**
	 * Returns the name of the file without the parent directory.
	 */
	public final String getName() {
		int separatorIndex = MathFunc.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
		return (separatorIndex == -1) ? path : path.substring(separatorIndex + 1);
	}

	/**
	 * Returns the name of the file without the parent directory and the extension.
	 */
	public final String getNameWithoutExtension() {
		String name = getName();
		// The extension length plus one for the dot is cut: "img.png" gives "img".
		int dotIndex = getExtension().length();
		if (dotIndex > 0) name = name.substring(0, name.length() - dotIndex - 1);
		return name;
	}

	/**
	 * Returns the path to the file.
	 */
	public final String getPath() {
		return path;
	}

	public final Stream getRealStream() {
		return realStream;
	}

	/**
	 * Returns the opened input stream, or null when the stream is not opened.
	 */
	public final InputStream getStream() {
		return inputStream;
	}

	@Override
	public final int hashCode() {
		return path.hashCode();
	}

	/**
	 * Opens the stream for reading.
	 */
	public final InputStream open() {
		return open(false);
	}

	/**
	 * Opens the stream for reading.
	 */
	public final InputStream open(boolean requireExists) {
		return open(requireExists, trackPosition);
	}

	/**
	 * Opens the stream for reading.
	 */
	public final InputStream open(boolean requireExists, boolean trackPosition) {
		// An open stream is returned as it is, and the flags of this call are ignored.
		if (inputStream != null) return inputStream;

		IOException io = null;
		InputStream is = null;
		long inputStreamSize = -1;
		long inputStreamPosition = -1;
		long inputStreamTimeStamp = -1;
		String inputStreamName = null;

		realStream = this;
		Iterator/*<IStreamCallback>*/ callbacks = this.callbacks.iterator();
		// Each Opening callback may supply an already open stream or a substitute. The first that
		// does either ends the loop, and its open state is adopted.
		while (callbacks.hasNext()) {
			IStreamCallback callback = (IStreamCallback)callbacks.next();
			realStream = callback.open(IStreamCallback.StreamOpenState.Opening, this);
			if (realStream == null) throw new RuntimeException("A non null value is expected by IStreamCallback.open");
			if (realStream.inputStream != null) {
				is = realStream.inputStream;
				inputStreamSize = realStream.inputStreamSize;
				inputStreamTimeStamp = realStream.inputStreamTimeStamp;
				inputStreamPosition = realStream.inputStreamPosition;
				inputStreamName = realStream.inputStreamName;
			}
			if (is != null || realStream != this) break;
		}

		String path = realStream.getPath();
		// Protocols are tried in order until one yields an input. Only the first IOException is
		// kept for the final error.
		if (is == null && path != null) {
			com.ixledex.util.Array/*<Protocols.Protocol>*/ protocols = Protocols.get().protocols;
			for (int i = 0; i < protocols.size(); i++) {
				Protocols.Protocol protocol = (Protocols.Protocol)protocols.get(i);
				if (protocol.isCompatible(path)) {
					try {
						Protocols.ProtocolStream protocolStream = protocol.openStream(path, requireExists);
						is = protocolStream.is;
						inputStreamSize = protocolStream.size;
						inputStreamName = protocolStream.name;
						inputStreamTimeStamp = protocolStream.timeStamp;
						if (is != null) break;
					} catch (IOException e) {
						if (io == null) io = e;
					}
				}
			}
		}

		if (is == null) {
			// When nothing opened, NotFound callbacks may offer a fallback. Offers equal to this
			// or to the stream already tried are skipped. The fallback is opened recursively with
			// its own callbacks, and success clears the saved error.
			callbacks = this.callbacks.iterator();
			while (callbacks.hasNext()) {
				IStreamCallback callback = (IStreamCallback)callbacks.next();
				Stream _realStream = callback.open(IStreamCallback.StreamOpenState.NotFound, this);
				if (_realStream == null) throw new RuntimeException("A non null value is expected by IStreamCallback.open");
				if (_realStream == realStream) continue;
				if (_realStream == this) continue;
				realStream = _realStream;
				try {
					is = openChecked(realStream, requireExists);
					inputStreamSize = realStream.getInputStreamSize();
					inputStreamPosition = realStream.getInputStreamPosition();
					inputStreamName = realStream.getInputStreamName();
					inputStreamTimeStamp = realStream.getInputStreamTimeStamp();
					io = null;
				} catch (IOException e) {
					if (io == null) io = e;
				}
				if (is != null) break;
			}
		}
		this.inputStream = is;
		this.inputStreamSize = inputStreamSize;
		this.inputStreamPosition = inputStreamPosition;
		this.inputStreamTimeStamp = inputStreamTimeStamp;
		this.inputStreamName = inputStreamName;

		// Only on success, the name defaults to the path's name. With tracking, the input is
		// wrapped in a CountingInputStream that starts at 0 unless the source already reported a
		// position.
		if (this.inputStream != null) {
			if (this.inputStreamName == null) {
				this.inputStreamName = getName();
			}
			if (trackPosition) {
				if (this.inputStreamPosition < 0) {
					this.inputStreamPosition = 0;
				}
				this.inputStream = new CountingInputStream(this, is);
			}
		} else {
			// On failure every field, including the redirection, is reset.
			this.inputStreamSize = -1;
			this.inputStreamPosition = -1;
			this.inputStreamTimeStamp = -1;
			this.inputStreamName = null;
			this.realStream = null;
		}

		// Afterwards realStream is non-null only when the data really came from another stream.
		if (realStream == this) {
			realStream = null;
		}

		// Callbacks are told the outcome before the exception is thrown, so they see OpenFailed
		// even though open() then fails.
		IStreamCallback.StreamOpenState openState = this.inputStream == null ? IStreamCallback.StreamOpenState.OpenFailed : IStreamCallback.StreamOpenState.Opened;
		Iterator/*<IStreamCallback>*/ streamCallbacks = this.callbacks.iterator();
		while (streamCallbacks.hasNext()) {
			IStreamCallback callback = (IStreamCallback)streamCallbacks.next();
			callback.open(openState, this);
		}

		if (this.inputStream == null) {
			// The IOException escapes undeclared through sneakyThrow, so callers that must catch
			// it go through openChecked.
			throw sneakyThrow(io != null ? io : new FileNotFoundException(this.path));
		}

		return this.inputStream;
	}

	public final OutputStream openOut() {
		String path = getPath();
		OutputStream output = null;
		IOException io = null;
		com.ixledex.util.Array/*<Protocols.Protocol>*/ protocols = Protocols.get().protocols;
		for (int i = 0; i < protocols.size(); i++) {
			Protocols.Protocol protocol = (Protocols.Protocol)protocols.get(i);
			if (protocol.isCompatible(path)) {
				try {
					// Unlike open(), the last IOException is kept here, and it also escapes
					// undeclared.
					output = protocol.openOut(path);
					if (output != null) break;
				} catch (IOException e) {
					io = e;
				}
			}
		}
		if (output != null) return output;
		if (io != null) {
			throw sneakyThrow(io);
		} else {
			throw sneakyThrow(new IOException("Not supported: " + path));
		}
	}

	/**
	 * Returns all the content of the stream in an array of bytes. This method doesn't close the stream.
	 *
	 * @throws IOException When an exception occurs on the stream.
	 */
	public final byte[] readFully() throws IOException {
		// Requires an open stream; the stream is not closed.
		return ByteInputStream.readFully(this.inputStream);
	}

	/**
	 * Returns a path relative to the base stream.
	 *
	 * @return The relative path or currentStream (This) if the given stream is
	 * on another device or partition (On windows)
	 */
	public final Stream relativize(Stream stream) {
		Stream origin = this;
		Stream workingStream = this;
		String fileName = workingStream.getName();
		String base = workingStream.getLocation();
		// For a path such as "/x" the location is empty, so the leading separator itself becomes
		// the base.
		base = workingStream.path.length() == fileName.length() + 1 && base.length() == 0 ? workingStream.path.substring(0, 1) : base;
		String destination = stream.path;
		String absoluteBase;
		String absoluteDestination;
		try {
			absoluteBase = new File(base).getCanonicalPath();
			absoluteDestination = new File(destination).getCanonicalPath();
		} catch (IOException e) {
			// A path that cannot be canonicalised is logged and this stream is returned.
			Log.printStack(e);
			return origin;
		}
		absoluteBase = appendsSeparator(absoluteBase);
		absoluteDestination = appendsSeparator(absoluteDestination);

		// lastDiffLocation ends as the index of the last equal character. Both paths end with a
		// separator, and the prefix is cut back to whole folders. For example, on a '/' platform,
		// this "/p/q/img.png" and the given "/p/r/" share "/p/". The one folder "r/" left in the
		// destination becomes "../", then "q/" from the base follows, giving "../q/img.png".
		int maxLoop = MathFunc.min(absoluteBase.length(), absoluteDestination.length());
		int lastDiffLocation = -1;
		for (int i = 0; i < maxLoop; i++) {
			if (absoluteBase.charAt(i) == absoluteDestination.charAt(i)) {
				lastDiffLocation = i;
			} else {
				break;
			}
		}

		// With no common character at all, as with different drives on Windows, this stream is
		// returned unchanged.
		if (lastDiffLocation >= 0) {
			int lastDiffFolder = absoluteDestination.substring(0, lastDiffLocation+1).lastIndexOf(File.separatorChar);
			String relativePath = absoluteDestination.substring(lastDiffFolder + 1);
			String relativeBase = "";

			while (relativePath.length() > 0) {
				int indexOfSeparator = relativePath.indexOf(File.separatorChar);
				if (indexOfSeparator >= 0) {
					indexOfSeparator = indexOfSeparator + 1;
					relativePath = relativePath.substring(indexOfSeparator);
					relativeBase += ".."+File.separatorChar;
				} else {
					return origin;
				}
			}

			if (absoluteBase.length() > lastDiffFolder + 1) {
				relativeBase += absoluteBase.substring(lastDiffFolder + 1);
			}

			// Canonical paths use the platform separator; a path written with '/' gets '/' back.
			if (path.contains("/")) {
				relativeBase = relativeBase.replace("\\", "/");
			}

			workingStream = new Stream(relativeBase+fileName);
		} else {
			return origin;
		}

		return workingStream;
	}

	/**
	 * Removes only the callback currently registered globally.
	 */
	public final void removeCacheStreamCallback() {
		if (cacheCallback != null) {
			callbacks.remove(cacheCallback);
		}
	}

	public final void removeStreamCallback(IStreamCallback callback) {
		callbacks.remove(callback);
	}

	@Override
	public final String toString() {
		return "stream:" + path;
	}

	/**
	 * Truncates the extension of the stream.
	 *
	 * @return The cloned stream without extension
	 */
	public final Stream trimExtension() {
		String path = this.path;
		int index = path.lastIndexOf(".");
		int separatorIndex = MathFunc.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
		// index > 0 keeps a path whose only dot is its first character: ".cfg" is returned
		// unchanged.
		if (index > 0 && index > separatorIndex) {
			return new Stream(path.substring(0, index));
		}
		return this;
	}

	/**
	 * Make a clone of this stream and truncate it's extension. Then it add the new extension at the end of the file
	 *
	 * @param newExtension Should not contain the separator "."
	 * @return The cloned stream without extension but with the new extension
	 */
	public final Stream withExtension(String newExtension) {
		String path = this.path;
		// Only the extension characters are removed and the dot stays: "a/b.png" with "jpg" gives
		// "a/b.jpg".
		path = path.substring(0, this.path.length() - getExtension().length());
		if (!path.endsWith(".")) path += ".";
		return new Stream(path + newExtension);
	}

	/**
	 * Opens the given stream, exposing the IOException that open rethrows undeclared.
	 */
	private static InputStream openChecked(Stream stream, boolean requireExists) throws IOException {
		return stream.open(requireExists);
	}

	/**
	 * Rethrows the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so checked exceptions pass without
		// a throws clause. The return type lets callers write throw so the compiler sees the path
		// end.
		throw (T) thrown;
	}
}

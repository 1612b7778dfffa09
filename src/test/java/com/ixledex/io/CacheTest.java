/*
 * Tests the `Cache` singleton against a local HTTP server that serves one file with a fixed
 * Last-Modified time and 404 for everything else. The cache is pointed at a test-only name and
 * told to clear itself before any test touches it. Remote streams are read through it and their
 * request counts checked. A zip entry is read from a local archive, and a local source is fetched
 * through an `AsyncStream` on the cache worker, then refreshed after the file changes.
 */
package com.ixledex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixledex.threading.TaskQueue;
import com.sun.net.httpserver.HttpServer;

public class CacheTest
	{
	
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	
	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	
	@BeforeClass
	public static void useAnEmptyCacheDir()
		{
		// `@BeforeClass` runs before every test method, so these properties are set before the
		// first `Cache.get()`.
		System.setProperty(Cache.CACHE_NAME_PROPERTY, "ixledex_cache_test");
		System.setProperty(Cache.CACHE_CLEAR_PROPERTY, "true");
		}
	
	/**
	 * A loopback server giving model.xml with a fixed time stamp and 404 for anything else.
	 */
	@Before
	public void startServer() throws IOException
		{
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange ->
			{
			final byte[] body = "<model/>".getBytes(StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getPath().equals("/assets/model.xml"))
				{
				// Only requests for model.xml are counted, so the count shows how often the cache
				// went to the server.
				requests.incrementAndGet();
				exchange.getResponseHeaders().add("Last-Modified", "Tue, 15 Nov 1994 08:12:31 GMT");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody())
					{
					out.write(body);
					}
				}
			else
				{
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				}
			});
		server.start();
		}
	
	@After
	public void stopServer()
		{
		server.stop(0);
		}
	
	private String url(String path)
		{
		// `getHostString` gives the literal loopback host without a name lookup, and the port is
		// the one the system picked.
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
		}
	
	/**
	 * Wraps the source in the cache's `AsyncStream`, runs it on the cache worker through a private
	 * queue, waits until the queue empties and returns the cached stream it produced.
	 */
	private static Stream fetch(Stream source)
		{
		final Cache.AsyncStream asyncStream = Cache.get().get(source);
		final TaskQueue queue = new TaskQueue();
		queue.queue(asyncStream, Cache.get().worker);
		queue.waitQueueEmpty();
		return (Stream)asyncStream.get();
		}
	
	@Test
	public void opensARemoteStreamThroughTheCache() throws IOException
		{
		Cache.get();
		final Stream stream = new Stream(url("/assets/model.xml"));
		stream.open();
		assertEquals("<model/>", new String(stream.readFully(), StandardCharsets.UTF_8));
		// The real stream behind the remote one is the downloaded file in the cache folder.
		final File cached = new File(stream.getRealStream().getPath());
		stream.close();
		assertEquals("model.xml", cached.getName());
		// The cached file takes the Last-Modified header time, in milliseconds, as its
		// modification time.
		assertEquals(784887151000L, cached.lastModified());
		
		// read again from the cached copy: the first time after a time stamp check only
		assertEquals("<model/>", Stream.streamToString(new Stream(url("/assets/model.xml"))));
		assertEquals("<model/>", Stream.streamToString(new Stream(url("/assets/model.xml"))));
		// Two requests are the first download and the one time-stamp check; the third read uses
		// the cached copy without a request.
		assertEquals(2, requests.get());
		}
	
	@Test
	public void failsOnAMissingRemoteStream()
		{
		Cache.get();
		try
			{
			new Stream(url("/assets/missing.xml")).open();
			fail();
			}
		catch (Exception e)
			{
			// The server's 404 must come out as a `FileNotFoundException`.
			assertTrue(e instanceof FileNotFoundException);
			}
		}
	
	@Test
	public void readsAnEntryOfALocalArchiveFromTheArchive() throws IOException
		{
		Cache.get();
		// Both archives hold the same entry path with different content, so each read must come
		// from its own archive.
		for (String pack : new String[] {"pack1", "pack2"})
			{
			final File zip = folder.newFile(pack + ".zip");
			try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip.toPath())))
				{
				out.putNextEntry(new java.util.zip.ZipEntry("dir/x.txt"));
				out.write(pack.getBytes(StandardCharsets.UTF_8));
				}
			assertEquals(pack, Stream.streamToString(new Stream("zip:" + zip.getPath() + "!/dir/x.txt")));
			}
		}
	
	@Test
	public void refreshesAChangedSourceAndKeepsIt() throws IOException
		{
		final File source = folder.newFile("texture.tga");
		Files.write(source.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// The file gets an explicit time stamp, and the rewrite below sets a later one, so the
		// source visibly changes.
		source.setLastModified(1000000000000L);
		final Stream cached = fetch(new Stream(source.getPath()));
		// `fetch` returns the cache's copy, not the source file itself.
		assertNotEquals(source.getPath(), cached.getPath());
		assertEquals("old", Stream.streamToString(cached));
		
		Files.write(source.toPath(), "new".getBytes(StandardCharsets.UTF_8));
		source.setLastModified(1100000000000L);
		assertEquals("new", Stream.streamToString(fetch(new Stream(source.getPath()))));
		// Refreshing the copy leaves the source in place.
		assertTrue(source.exists());
		}
	
	}

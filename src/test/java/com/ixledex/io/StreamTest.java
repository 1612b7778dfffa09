/*
 * Tests `Stream` on plain files, classpath resources, zip entries and missing paths, and tests
 * `Finder` lookups in an added folder. The `read` helper opens a stream, reads all of it and
 * closes it even on failure, so one `Stream` can be read again.
 */
package com.ixledex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamTest
	{
	
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * The stream is closed in `finally`, so it can be opened again later, as `readsAndCopiesAFile`
	 * does.
	 */
	private static byte[] read(Stream stream) throws IOException
		{
		stream.open();
		try
			{
			return stream.readFully();
			}
		finally
			{
			stream.close();
			}
		}
	
	@Test
	public void readsAndCopiesAFile() throws IOException
		{
		final File source = folder.newFile("model.obj");
		Files.write(source.toPath(), "v 0 0 0".getBytes(StandardCharsets.UTF_8));
		final Stream stream = new Stream(source.getPath());
		assertTrue(stream.exists());
		assertEquals("v 0 0 0", new String(read(stream), StandardCharsets.UTF_8));
		
		// Copying into a folder keeps the file name.
		final File copy = stream.copyTo(folder.newFolder("out"), false);
		assertEquals("model.obj", copy.getName());
		// The modification times are compared in whole seconds, so differences under one second do
		// not matter.
		assertEquals(source.lastModified() / 1000, copy.lastModified() / 1000);
		final Stream dest = new Stream(folder.getRoot().getPath(), "dest.obj");
		stream.copyTo(dest);
		// Reading the source a second time also shows that a closed stream can be reopened.
		assertArrayEquals(read(stream), read(dest));
		}
	
	@Test
	public void readsAClassPathResource() throws IOException
		{
		// A path with a leading slash is read as a classpath resource, here this test's own
		// compiled class.
		final byte[] data = read(new Stream("/com/ixledex/io/StreamTest.class"));
		// The four bytes are joined big-endian, with & 0xff stopping sign extension; every class
		// file starts with 0xCAFEBABE.
		assertEquals(0xCAFEBABE, ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff));
		}
	
	@Test
	public void failsOnAMissingFile()
		{
		final Stream stream = new Stream(new File(folder.getRoot(), "missing.obj").getPath());
		assertFalse(stream.exists());
		try
			{
			stream.open();
			fail();
			}
		catch (Exception e)
			{
			// Opening a missing file must throw exactly a `FileNotFoundException`.
			assertTrue(e instanceof FileNotFoundException);
			}
		}
	
	@Test
	public void findsAStreamInAnAddedFolder() throws IOException
		{
		final File textures = folder.newFolder("textures");
		new File(textures, "wall.tga").createNewFile();
		final Finder finder = new Finder();
		// The "zip:" prefix is accepted on a plain folder, and files in it are still found.
		assertTrue(finder.addFolder("zip:" + textures.getPath()));
		assertEquals(new File(textures, "wall.tga").getPath(), finder.find("wall.tga").getPath());
		// A name that is not in any added folder gives null.
		assertNull(finder.find("floor.tga"));
		}
	
	@Test
	public void readsAnEntryOfAZipArchive() throws IOException
		{
		final File kmz = folder.newFile("house.kmz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz)))
			{
			zip.putNextEntry(new ZipEntry("models/house.dae"));
			zip.write("<COLLADA/>".getBytes(StandardCharsets.UTF_8));
			}
		// "!/" separates the archive path from the entry path inside it.
		final String zipPath = "zip:" + kmz.getPath() + "!/";
		assertEquals("<COLLADA/>", new String(read(new Stream(zipPath + "models/house.dae")), StandardCharsets.UTF_8));
		// A missing entry in an existing archive reports that it does not exist rather than
		// throwing.
		assertFalse(new Stream(zipPath + "models/missing.dae").exists());
		}
	
	}

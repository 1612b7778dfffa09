package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.Stream;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ModelLibraryIOTest
{
	private static ModelReaderSettings entry(String id, String path)
	{
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.id = id;
		settings.stream = new Stream(path);
		return settings;
	}

	@Test
	public void libraryComesBackFromXmlAndJsonSorted() throws IOException
	{
		for (String ext : new String[] { ModelLibraryIO.XML_EXT, ModelLibraryIO.JSON_EXT })
		{
			final ModelLibraryIO library = new ModelLibraryIO("props");
			library.add(entry("crate", "models/crate.3ds"));
			library.add(entry("barrel", "models/barrel.obj"));
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			library.write(out, ext);

			final ModelLibraryIO back = ModelLibraryIO.read(new Stream(new ByteArrayInputStream(out.toByteArray()), "props." + ext));
			assertEquals("props", back.getName());
			assertEquals("models/barrel.obj", back.find("barrel").stream.getPath());
			back.sort(true);
			assertEquals("crate", ((ModelReaderSettings) back.getEntries().get(0)).getId());
		}
	}
}

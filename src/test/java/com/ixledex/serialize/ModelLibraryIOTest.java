/*
 * Writes a model library of two reader settings to XML and to JSON and reads it back. The name,
 * paths and every non-default setting of crate must survive, compared through equals on the
 * settings. Default values are written only in the JSON pass, which the presence of octreeMaxFaces
 * shows. After sort(true), crate comes first.
 */
package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.Stream;
import com.ixledex.model.reader.LightingMode;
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
			final ModelReaderSettings crate = entry("crate", "models/crate.3ds");
			crate.animated = true;
			crate.lighting = LightingMode.SmoothAngle;
			crate.lightingSmoothAngle = 45;
			crate.options.twoSided = true;
			library.add(crate);
			library.add(entry("barrel", "models/barrel.obj"));
			// defaults are written only when asked
			library.setWriteDefaultValues(ext == ModelLibraryIO.JSON_EXT);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			library.write(out, ext);
			// octreeMaxFaces is left at its default, so it appears only when defaults are written.
			assertEquals(ext == ModelLibraryIO.JSON_EXT, out.toString().contains("octreeMaxFaces"));

			final ModelLibraryIO back = ModelLibraryIO.read(new Stream(new ByteArrayInputStream(out.toByteArray()), "props." + ext));
			assertEquals("props", back.getName());
			assertEquals("models/barrel.obj", back.find("barrel").stream.getPath());
			// Whole-object equality means animated, lighting, the smooth angle and twoSided all
			// came back.
			assertEquals(crate, back.find("crate"));
			back.sort(true);
			assertEquals("crate", ((ModelReaderSettings) back.getEntries().get(0)).getId());
		}
	}
}

/*
 * Writes texture libraries through TextureLibraryIO as XML and JSON, reads them back and checks
 * that changed parameters survive and that load fills a TextureLibrary with every entry. A second
 * test checks that a texture's target is left out of the written file unless
 * setIgnoreTarget(false) was called.
 */
package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixledex.io.Stream;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.texture.TextureParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class TextureLibraryIOTest
{
	private static TextureLibraryIO roundTrip(TextureLibraryIO io, String ext) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		io.write(out, ext);
		// The stream read back is named walls plus the extension it was written with.
		return TextureLibraryIO.read(new Stream(new ByteArrayInputStream(out.toByteArray()), "walls." + ext));
	}

	@Test
	public void libraryComesBackFromXmlAndJson() throws IOException
	{
		for (String ext : new String[] { TextureLibraryIO.XML_EXT, TextureLibraryIO.JSON_EXT })
		{
			final TextureParam param = new TextureParam();
			// Flipping the default mipmap flag gives a non-default value whichever way the default
			// goes.
			param.setMipmap(!param.isMipmap());
			param.setLodBias(1.5f);
			final TextureLibrary library = new TextureLibrary();
			library.add("wall.png", param);
			library.add("plain.png", new TextureParam());

			final TextureLibraryIO back = roundTrip(new TextureLibraryIO("walls", library), ext);
			assertEquals("walls", back.getName());
			final TextureParam read = (TextureParam) back.find("wall.png");
			assertEquals(param.isMipmap(), read.isMipmap());
			assertEquals(1.5f, read.getLodBias(), 0f);

			final TextureLibrary loaded = new TextureLibrary();
			back.load(loaded);
			// Both entries load, including the one with untouched parameters.
			assertEquals(2, loaded.size());
		}
	}

	@Test
	public void targetIsLeftOutUnlessAsked() throws IOException
	{
		final TextureParam param = new TextureParam();
		// The default target plus one gives a value that cannot equal the default.
		final int changed = param.getTarget() + 1;
		param.setTarget(changed);
		final TextureLibrary library = new TextureLibrary();
		library.add("cube.png", param);
		final TextureLibraryIO io = new TextureLibraryIO("cubes", library);

		// With the target left out, the read parameter cannot carry the changed value.
		assertFalse(changed == ((TextureParam) roundTrip(io, TextureLibraryIO.XML_EXT).find("cube.png")).getTarget());
		io.setIgnoreTarget(false);
		assertEquals(changed, ((TextureParam) roundTrip(io, TextureLibraryIO.XML_EXT).find("cube.png")).getTarget());
	}
}

package app.render;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.serialize.TextureLibraryIO;
import com.ixledex.serialize.TextureParamRW;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Tag handler of the texture library files: a texture_library tag holding one texture tag per
 * entry, whose contents are the entry's texture parameters as {@link TextureParamRW} reads them.
 */
public final class TextureLibraryTagHandler implements ITagParser<TextureLibraryTagHandler.Tag>
{
	enum Tag
	{
		texture_library,
		texture;

		/**
		 * Returns null for an unknown tag name instead of throwing.
		 */
		static Tag find(String name)
		{
			Tag tag = null;
			try
			{
				tag = Tag.valueOf(name);
			}
			catch (Throwable t)
			{
			}
			return tag;
		}
	}

	/**
	 * Set by the texture_library tag, null before it.
	 */
	public TextureLibraryIO library;

	/**
	 * Writes the library, XML or JSON, and closes the writer. Parameters equal to their defaults
	 * are left out unless writeDefaultValues is set; ignoreTarget leaves out the target.
	 */
	public static void writeLibrary(OutputStream stream, boolean xml, TextureLibraryIO library, boolean writeDefaultValues,
			boolean ignoreTarget) throws IOException
	{
		final ITagWriter writer = ModelLibraryTagHandler.createWriter(stream, xml);
		try
		{
			writer.writeTag(Tag.texture_library);
			writer.writeTagAttribute(Serializer.Attrib.name, library.getName());
			for (Object o : library.getEntries())
			{
				final XmlEntry entry = (XmlEntry) o;
				writer.writeTag(Tag.texture);
				writer.writeTagAttribute(Serializer.Attrib.name, entry.name);
				TextureParamRW.writeTextureParam(writer, (TextureParam) entry.value, writeDefaultValues, ignoreTarget);
				writer.endTag();
			}
			writer.endTag();
		}
		finally
		{
			writer.close();
		}
	}

	@Override
	public final Class[] getAttributeClasses()
	{
		return new Class[] { Serializer.Attrib.class };
	}

	@Override
	public final Tag getTag(String name)
	{
		return Tag.find(name);
	}

	@Override
	public final void parseEnd()
	{
	}

	@Override
	public final void parseTag(Tag tag, TagAttributes attributes)
	{
		if (tag == Tag.texture_library)
		{
			library = new TextureLibraryIO(attributes.getAttribValue(Serializer.Attrib.name));
		}
		else
		{
			// The texture's sub-tags go to its own reader, read back when the tag ends
			attributes.setSubTagParser(new TextureParamRW());
		}
	}

	@Override
	public final void parseTagContains(Tag tag, TagContains contains)
	{
	}

	@Override
	public final void parseTagEnd(Tag tag, TagAttributes attributes)
	{
		if (tag == Tag.texture)
		{
			final TextureParam param = ((TextureParamRW) attributes.getSubTagParser()).get();
			library.add(new XmlEntry(attributes.getAttribValue(Serializer.Attrib.name), param));
		}
	}
}

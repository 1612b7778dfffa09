package app.render;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.JsonTagWriter;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagWriter;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Tag handler of the model library files, and the source of the tag writers that the library
 * serializers write through. A library is a model_library tag holding one model tag per entry,
 * with the entry id and the path of the model's stream.
 */
public final class ModelLibraryTagHandler implements ITagParser<ModelLibraryTagHandler.Tag>
{
	enum Tag
	{
		model_library,
		model;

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
	 * Set by the model_library tag, null before it.
	 */
	public ModelLibraryIO library;

	/**
	 * Returns an XML writer, or a JSON one when xml is false.
	 */
	public static ITagWriter createWriter(OutputStream stream, boolean xml) throws IOException
	{
		return xml ? new XmlTagWriter(stream) : new JsonTagWriter(stream);
	}

	/**
	 * Writes the library, XML or JSON, and closes the writer.
	 */
	public static void writeLibrary(OutputStream stream, boolean xml, ModelLibraryIO library) throws IOException
	{
		final ITagWriter writer = createWriter(stream, xml);
		try
		{
			writer.writeTag(Tag.model_library);
			writer.writeTagAttribute(Serializer.Attrib.name, library.getName());
			for (ModelReaderSettings settings : (Iterable<ModelReaderSettings>) library.getEntries())
			{
				writer.writeTag(Tag.model);
				writer.writeTagAttribute(Serializer.Attrib.id, settings.getId());
				writer.writeTagAttribute(Serializer.Attrib.value, settings.stream.getPath());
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
		if (tag == Tag.model_library)
		{
			library = new ModelLibraryIO(attributes.getAttribValue(Serializer.Attrib.name));
		}
		else
		{
			final ModelReaderSettings settings = new ModelReaderSettings();
			settings.id = attributes.getAttribValue(Serializer.Attrib.id);
			settings.stream = new Stream(attributes.getAttribValue(Serializer.Attrib.value));
			library.add(settings);
		}
	}

	@Override
	public final void parseTagContains(Tag tag, TagContains contains)
	{
	}

	@Override
	public final void parseTagEnd(Tag tag, TagAttributes attributes)
	{
	}
}

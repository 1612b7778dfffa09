package app.render;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.JsonTagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagWriter;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Options;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.api.FieldExtractor;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Tag handler of the model library files, and the source of the tag writers that the library
 * serializers write through. A library is a model_library tag holding one model tag per entry,
 * with the entry id and the path of the model's stream, and inside it a field tag per other
 * settings field and an option tag per {@link Options} flag (name and value). Fields equal to
 * their defaults are left out unless the library's writeDefaultValues is set.
 */
public final class ModelLibraryTagHandler implements ITagParser<ModelLibraryTagHandler.Tag>
{
	enum Tag
	{
		model_library,
		model,
		field,
		option;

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

	private static final FieldExtractor FIELDS = new FieldExtractor(ModelReaderSettings.class);
	private static final FieldExtractor OPTIONS = new FieldExtractor(Options.class);

	/**
	 * The entry of the model tag being read
	 */
	private ModelReaderSettings entry;

	/**
	 * Fields of a plain type (primitive, enum, String, Stream by its path) are written; the key,
	 * nested settings, arrays and other objects have no text form here. Id and stream are the model
	 * tag's attributes.
	 */
	private static boolean isWritten(Field field)
	{
		final Class type = field.getType();
		return (field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0 && !field.getName().equals("id")
			&& !field.getName().equals("stream") && (type.isPrimitive() || type.isEnum() || type == String.class || type == Stream.class);
	}

	private static void writeFields(ITagWriter writer, Tag tag, FieldExtractor fields, Object object, boolean writeDefaultValues)
		throws IOException
	{
		for (int i = 0; i < fields.getNumFields(); i++)
		{
			final Object value = fields.getFieldValue(object, i);
			if (isWritten(fields.getField(i)) && value != null && (writeDefaultValues || !fields.isDefaultFieldValue(i, value)))
			{
				writer.writeTag(tag);
				writer.writeTagAttribute(Serializer.Attrib.name, fields.getFieldName(i));
				writer.writeTagAttribute(Serializer.Attrib.value,
					value instanceof Stream ? ((Stream) value).getPath() : value instanceof Enum ? ((Enum) value).name() : value.toString());
				writer.endTag();
			}
		}
	}

	private static void readField(FieldExtractor fields, Object object, TagAttributes attributes)
	{
		final int i = fields.getFieldIndex(attributes.getAttribValue(Serializer.Attrib.name));
		final Class type = fields.getFieldType(i);
		final String text = attributes.getAttribValue(Serializer.Attrib.value);
		final Object value;
		if (type == boolean.class)
		{
			value = ParserUtils.parseBool(text);
		}
		else if (type == int.class)
		{
			value = ParserUtils.parseInt(text);
		}
		else if (type == float.class)
		{
			value = ParserUtils.parseFloat(text);
		}
		else if (type == Stream.class)
		{
			value = new Stream(text);
		}
		else
		{
			value = type.isEnum() ? Enum.valueOf(type, text) : text;
		}
		try
		{
			fields.setFieldValue(object, i, value);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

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
				writeFields(writer, Tag.field, FIELDS, settings, library.isWriteDefaultValues());
				writeFields(writer, Tag.option, OPTIONS, settings.options, library.isWriteDefaultValues());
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
		else if (tag == Tag.model)
		{
			entry = new ModelReaderSettings();
			entry.id = attributes.getAttribValue(Serializer.Attrib.id);
			entry.stream = new Stream(attributes.getAttribValue(Serializer.Attrib.value));
			library.add(entry);
		}
		else
		{
			readField(tag == Tag.field ? FIELDS : OPTIONS, tag == Tag.field ? entry : entry.options, attributes);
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

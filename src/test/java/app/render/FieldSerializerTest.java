/*
 * Checks that FieldExtractor's serializer writes an object's fields as XML tags and that those
 * tags read back into a new object. write serializes into an object tag with its own Serializer.
 * Reader is fed by XmlTagParser: it builds the object from the object tag's type attribute and
 * pushes it on its context. It then hands each field tag to the Serializer that holds the
 * registered ISerializer.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.XmlTagParser;
import com.ixledex.serialize.api.FieldExtractor;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FieldSerializerTest
{
	public static class Sample
	{
		public int count = 1;
		public String label = "a";
		public float weight;
	}

	public static class Shelf
	{
		public List<Tag> items = new ArrayList<>();
	}

	/**
	 * The constants are lowercase so Tag.valueOf matches the XML tag names; any other name makes
	 * getTag throw IllegalArgumentException.
	 */
	enum Tag { object, field }

	/** Reads an object tag and its field tags back, as the pipeline reader does. */
	static final class Reader implements ITagParser<Tag>
	{
		final Serializer serializer = new Serializer();
		final Serializer.Context context = serializer.createContext();
		Object result;

		Reader(ISerializer ser)
		{
			serializer.registerSerializable(ser);
		}

		public Class[] getAttributeClasses() { return new Class[] { Serializer.Attrib.class }; }
		public Tag getTag(String name) { return Tag.valueOf(name); }
		public void parseEnd() { }
		public void parseTagContains(Tag tag, TagContains contains) { }

		public void parseTag(Tag tag, TagAttributes attributes)
		{
			if (tag == Tag.field)
			{
				serializer.parseField(context, attributes);
				return;
			}
			try
			{
				// The object's class comes from the type attribute that write puts out; parseTag
				// declares no checked exceptions, so failures are rethrown unchecked.
				result = serializer.parseField(context, null, null, attributes.getAttribValue(Serializer.Attrib.type), null, attributes);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			// The new object goes on the context that the following field tags are parsed with.
			context.pushObject(result);
		}

		public void parseTagEnd(Tag tag, TagAttributes attributes)
		{
			context.pop();
		}
	}

	private static String write(ISerializer ser, Object sample) throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ITagWriter writer = ModelLibraryTagHandler.createWriter(out, true);
		writer.writeTag(Tag.object);
		new Serializer().serialize(new Serializer().createContext(), writer, ser, sample);
		writer.endTag();
		writer.close();
		return out.toString("UTF-8");
	}

	@Test
	public void changedFieldsGoOutAndComeBack() throws Exception
	{
		final ISerializer ser = FieldExtractor.serializerOf(Sample.class);
		// Index 0 is count, Sample's first declared field.
		assertEquals("count", ser.getFieldName(0));
		final Sample sample = new Sample();
		sample.count = 5;
		sample.label = "wall";
		final String xml = write(ser, sample);
		// weight keeps its default 0 and does not appear in the output, while the changed count
		// and label do come back.
		assertFalse(xml, xml.contains("weight"));

		final Reader reader = new Reader(ser);
		XmlTagParser.parse(reader, new ByteArrayInputStream(xml.getBytes("UTF-8")));
		final Sample back = (Sample) reader.result;
		assertEquals(5, back.count);
		assertEquals("wall", back.label);
	}

	@Test
	public void inactiveFieldIsNotWritten() throws Exception
	{
		final ISerializer ser = FieldExtractor.serializerOf(Sample.class);
		ser.setFieldActive("label", false);
		// Sample declares three fields; with label switched off the count is 2.
		assertEquals(2, ser.getNumFields());
		final Sample sample = new Sample();
		sample.label = "wall";
		assertFalse(write(ser, sample).contains("wall"));
		// ser keeps the flag until it is turned back on, and the next write includes label again.
		ser.setFieldActive("label", true);
		assertTrue(write(ser, sample).contains("wall"));
	}

	@Test
	public void listFieldComesBackWithItsItems() throws Exception
	{
		final ISerializer ser = FieldExtractor.serializerOf(Shelf.class);
		final Shelf shelf = new Shelf();
		shelf.items.addAll(Arrays.asList(Tag.field, Tag.object));
		final Reader reader = new Reader(ser);
		XmlTagParser.parse(reader, new ByteArrayInputStream(write(ser, shelf).getBytes("UTF-8")));
		// The enum items come back in their order, field before object.
		assertEquals(Arrays.asList(Tag.field, Tag.object), ((Shelf) reader.result).items);
	}
}

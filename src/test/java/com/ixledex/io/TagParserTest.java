/*
 * `Recorder` turns parser callbacks into a list of text events. `write` builds the same library
 * document through `ModelLibraryTagHandler`'s writer as XML or JSON, and both forms must parse
 * into the same `EXPECTED` events. The remaining tests cover unknown tags and attributes, tag
 * content, JSON value arrays and truncated input. A transform tag hands its children to a fresh
 * sub-recorder, and its events are merged back when the transform ends.
 */
package com.ixledex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

import app.render.ModelLibraryTagHandler;

public class TagParserTest
	{
	
	/**
	 * Tag and attribute names are the enum constant names, which `getTag` looks up with `valueOf`.
	 */
	enum Tag { library, model, lod, transform, pos }
	
	enum Attrib { name, value }
	
	/**
	 * Records the events as text; a transform tag hands its pos tags to a sub-parser.
	 */
	static final class Recorder implements ITagParser<Tag>
		{
		final List<String> events = new ArrayList<String>();
		/**
		 * When set, this recorder accepts only pos tags; the top-level recorder accepts every tag
		 * except pos.
		 */
		boolean inTransform;
		
		public Class[] getAttributeClasses()
			{
			return new Class[] { Attrib.class };
			}
		
		public Tag getTag(String name)
			{
			try
				{
				final Tag tag = Tag.valueOf(name);
				// At top level inTransform is false, so pos gives null and model gives model. In a
				// sub-parser pos is the only accepted tag.
				return (tag == Tag.pos) == inTransform ? tag : null;
				}
			catch (IllegalArgumentException e)
				{
				// Names that are not enum constants give null, and the parser skips those tags.
				return null;
				}
			}
		
		public void parseTag(Tag tag, TagAttributes attributes)
			{
			final TreeMap map = new TreeMap();
			attributes.getAttributes(map);
			// The `TreeMap` orders the attributes. A "?" is added when `getTagAt(0)` is not the
			// tag being parsed, which none of the expected strings contain.
			events.add("<" + tag + map + (attributes.getTagAt(0) == tag ? "" : "?"));
			if (tag == Tag.transform)
				{
				final Recorder parser = new Recorder();
				parser.inTransform = true;
				// Each transform gets its own sub-recorder, which collects the pos events until
				// the transform ends.
				attributes.setSubTagParser(parser);
				}
			}
		
		public void parseTagContains(Tag tag, TagContains contains)
			{
			// Only content that decodes to a string is recorded.
			if (contains.decodeString() != null)
				events.add(tag + ":" + contains.decodeString());
			}
		
		public void parseTagEnd(Tag tag, TagAttributes attributes)
			{
			if (tag == Tag.transform)
				events.addAll(((Recorder)attributes.getSubTagParser()).events);
			events.add(">" + tag);
			}
		
		public void parseEnd()
			{
			events.add("end");
			}
		}
	
	private static byte[] write(boolean xml) throws IOException
		{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ITagWriter writer = ModelLibraryTagHandler.createWriter(out, xml);
		writer.writeTag(Tag.library);
		// Quotes, an ampersand, angle brackets, a newline and a non-ASCII letter must all survive
		// escaping in both formats.
		writer.writeTagAttribute(Attrib.name, "a \"b\" & <c>\n\u00e9");
		for (String name : new String[] { "m1", "m2" })
			{
			writer.writeTag(Tag.model);
			writer.writeTagAttribute(Attrib.name, name);
			// `writeTag` is also called with the tag name as a string.
			writer.writeTag("lod");
			writer.endTag();
			writer.writeTag(Tag.transform);
			writer.writeTag(Tag.pos);
			writer.writeTagAttribute(Attrib.value, "1,0,0");
			// Each `endTag` closes the innermost open tag: first pos, then transform, then model.
			writer.endTag();
			writer.endTag();
			writer.endTag();
			}
		writer.endTag();
		// The writer is closed after the last tag ends and before the bytes are taken.
		writer.close();
		return out.toByteArray();
		}
	
	private static final String EXPECTED = "[<library{name=a \"b\" & <c>\n\u00e9}, "
		+ "<model{name=m1}, <lod{}, >lod, <transform{}, <pos{value=1,0,0}, >pos, >transform, >model, "
		+ "<model{name=m2}, <lod{}, >lod, <transform{}, <pos{value=1,0,0}, >pos, >transform, >model, >library, end]";
	
	@Test
	public void writesAndParsesXml() throws IOException
		{
		final Recorder recorder = new Recorder();
		XmlTagParser.parse(recorder, new ByteArrayInputStream(write(true)));
		assertEquals(EXPECTED, recorder.events.toString());
		}
	
	@Test
	public void writesAndParsesJson() throws IOException
		{
		final Recorder recorder = new Recorder();
		JsonTagParser.parse(recorder, new ByteArrayInputStream(write(false)));
		assertEquals(EXPECTED, recorder.events.toString());
		}
	
	@Test
	public void skipsUnknownTagsAndReadsContent() throws IOException
		{
		final Recorder recorder = new Recorder();
		final String xml = "<library name='x' unknown='1'><other><model/></other><model>  body </model></library>";
		XmlTagParser.parse(recorder, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// The unknown attribute does not appear, and the model inside the unknown other tag is
		// skipped with it. The content "  body " is trimmed to "body".
		assertEquals("[<library{name=x}, <model{}, model:body, >model, >library, end]", recorder.events.toString());
		}
	
	@Test
	public void jsonArrayOfValuesIsRead() throws IOException
		{
		final Recorder recorder = new Recorder();
		final String json = "{\"library\": {\"name\": [\"a\", \"b\"], \"model\": {}}}";
		JsonTagParser.parse(recorder, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		// When an attribute holds an array, the last value, "b", is the one reported.
		assertEquals("[<library{name=b}, <model{}, >model, >library, end]", recorder.events.toString());
		}
	
	@Test
	public void failsOnMalformedDocuments()
		{
		for (boolean xml : new boolean[] { true, false })
			{
			final byte[] data = (xml ? "<library><model></library>" : "{\"library\": {\"model\": ").getBytes(StandardCharsets.UTF_8);
			try
				{
				if (xml)
					XmlTagParser.parse(new Recorder(), new ByteArrayInputStream(data));
				else
					JsonTagParser.parse(new Recorder(), new ByteArrayInputStream(data));
				fail();
				}
			catch (Exception e)
				{
				// Both parsers must throw plain `IOException`, not a subclass or an unchecked
				// exception.
				assertEquals(IOException.class, e.getClass());
				}
			}
		}
	
	}

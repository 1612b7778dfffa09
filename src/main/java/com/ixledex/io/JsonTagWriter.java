package com.ixledex.io;

import com.ixledex.util.Array;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes tags as an indented UTF-8 JSON document that {@link JsonTagParser} reads back: each tag
 * is an object entry named after the tag, holding its attributes as string entries and its child
 * tags as object entries. Sibling tags of one name are entries of the same key, in their order.
 * Closing the writer ends the document and closes the output stream.
 */
public final class JsonTagWriter implements ITagWriter
{
	private final Writer				out;
	/**
	 * The open tags, above the document's own object
	 */
	private final Array/*<Tag>*/		tags;

	public JsonTagWriter(OutputStream stream) throws IOException
	{
		this.out = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		this.tags = new Array();
		this.tags.push(new Tag(""));
		this.out.write('{');
	}

	private static String quote(String value)
	{
		final StringBuilder builder = new StringBuilder(value.length() + 2).append('"');
		for(int i = 0; i < value.length(); i++)
		{
			final char c = value.charAt(i);
			switch(c)
			{
			case '"': builder.append("\\\""); break;
			case '\\': builder.append("\\\\"); break;
			case '\n': builder.append("\\n"); break;
			case '\r': builder.append("\\r"); break;
			case '\t': builder.append("\\t"); break;
			default:
				// Escaped beyond ASCII too, since the parser reads with the platform charset
				if(c < 0x20 || c > 0x7e)
				{
					builder.append(String.format("\\u%04x", (int)c));
				}
				else
				{
					builder.append(c);
				}
			}
		}
		return builder.append('"').toString();
	}

	/**
	 * Starts an entry of the open tag's object, after a comma from the previous one.
	 */
	private final void beginEntry(String name) throws IOException
	{
		final Tag parent = (Tag)this.tags.peek();
		this.out.write(parent.hasContent ? ",\n" : "\n");
		parent.hasContent = true;
		for(int i = 0; i <= parent.baseIndent; i++)
		{
			this.out.write('\t');
		}
		this.out.write(quote(name));
		this.out.write(": ");
	}

	@Override
	public final void writeTag(Object tagEnum) throws IOException
	{
		final Tag tag = new Tag(XmlTagWriter.nameOf(tagEnum));
		tag.baseIndent = ((Tag)this.tags.peek()).baseIndent + 1;
		beginEntry(tag.name);
		this.out.write('{');
		this.tags.push(tag);
	}

	@Override
	public final void writeTagAttribute(Object attribEnum, String value) throws IOException
	{
		beginEntry(XmlTagWriter.nameOf(attribEnum));
		this.out.write(quote(value));
	}

	/**
	 * @throws IOException always: the JSON form holds no text content
	 */
	@Override
	@Deprecated
	public final void writeTagContent(String value) throws IOException
	{
		throw new IOException("No content in JSON: " + this.tags.peek());
	}

	private final void endObject(Tag tag) throws IOException
	{
		if(tag.hasContent)
		{
			this.out.write('\n');
			for(int i = 0; i < tag.baseIndent; i++)
			{
				this.out.write('\t');
			}
		}
		this.out.write('}');
	}

	@Override
	public final void endTag() throws IOException
	{
		endObject((Tag)this.tags.pop());
	}

	@Override
	public final void close() throws IOException
	{
		try
		{
			endObject((Tag)this.tags.pop());
			this.out.write('\n');
		}
		finally
		{
			this.out.close();
		}
	}
}

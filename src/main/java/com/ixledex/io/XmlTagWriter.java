package com.ixledex.io;

import com.ixledex.util.Array;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes tags as an indented UTF-8 XML document that {@link XmlTagParser} reads back. Tags and
 * attributes are named by the enum constant name (or the string) given. A tag without children
 * or content is closed inline. Closing the writer closes the output stream.
 */
public final class XmlTagWriter implements ITagWriter
{
	private final Writer				out;
	private final Array/*<Tag>*/		tags;

	public XmlTagWriter(OutputStream stream) throws IOException
	{
		this.out = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		this.tags = new Array();
		this.out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	/**
	 * Name of a tag or an attribute: the constant name of an enum, else the string.
	 */
	static String nameOf(Object tagOrAttribute)
	{
		return (tagOrAttribute instanceof Enum) ? ((Enum)tagOrAttribute).name() : tagOrAttribute.toString();
	}

	private static String escape(String value)
	{
		final StringBuilder builder = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			final char c = value.charAt(i);
			switch(c)
			{
			case '&': builder.append("&amp;"); break;
			case '<': builder.append("&lt;"); break;
			case '>': builder.append("&gt;"); break;
			case '"': builder.append("&quot;"); break;
			// Kept as references so that attribute normalization leaves them
			case '\n': builder.append("&#10;"); break;
			case '\r': builder.append("&#13;"); break;
			case '\t': builder.append("&#9;"); break;
			default: builder.append(c);
			}
		}
		return builder.toString();
	}

	private final void indent(int count) throws IOException
	{
		for(int i = 0; i < count; i++)
		{
			this.out.write('\t');
		}
	}

	/**
	 * Ends the start tag of the open tag, which then holds content.
	 */
	private final void beginContent() throws IOException
	{
		if(!this.tags.isEmpty())
		{
			final Tag parent = (Tag)this.tags.peek();
			if(!parent.hasContent)
			{
				this.out.write(">\n");
				parent.hasContent = true;
			}
		}
	}

	@Override
	public final void writeTag(Object tagEnum) throws IOException
	{
		beginContent();
		final Tag tag = new Tag(nameOf(tagEnum));
		tag.baseIndent = this.tags.size();
		indent(tag.baseIndent);
		this.out.write('<');
		this.out.write(tag.name);
		this.tags.push(tag);
	}

	/**
	 * @throws IOException when the open tag already holds content
	 */
	@Override
	public final void writeTagAttribute(Object attribEnum, String value) throws IOException
	{
		final Tag tag = (Tag)this.tags.peek();
		if(tag.hasContent)
		{
			throw new IOException("Attribute " + nameOf(attribEnum) + " after the content of " + tag);
		}
		this.out.write(' ');
		this.out.write(nameOf(attribEnum));
		this.out.write("=\"");
		this.out.write(escape(value));
		this.out.write('"');
	}

	@Override
	@Deprecated
	public final void writeTagContent(String value) throws IOException
	{
		beginContent();
		final Tag tag = (Tag)this.tags.peek();
		tag.extraIndent = 1;
		indent(tag.totalIndent());
		this.out.write(escape(value));
		this.out.write('\n');
	}

	@Override
	public final void endTag() throws IOException
	{
		final Tag tag = (Tag)this.tags.pop();
		if(tag.hasContent)
		{
			indent(tag.baseIndent);
			this.out.write("</");
			this.out.write(tag.name);
			this.out.write(">\n");
		}
		else
		{
			this.out.write("/>\n");
		}
	}

	@Override
	public final void close() throws IOException
	{
		this.out.close();
	}
}

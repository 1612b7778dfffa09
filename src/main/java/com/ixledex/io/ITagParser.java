package com.ixledex.io;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Provides interface to emulate the behavior of imperative SAX parsing with explicit event for
 * entering and exiting a tag therefore making easier the translation from XML or JSON format.
 *
 * @param <T> the enum of the tags that the parser handles
 */
public interface ITagParser<T extends Enum>
{

	/**
	 * An attribute pair
	 */
	public static final class TagAttributes
	{
		/**
		 * Keys are attribute names as strings. getAttribValue looks them up by enum constant name,
		 * so a key must equal that name exactly.
		 */
		protected final HashMap				map;
		private final TagHierarchy			hierarchy;
		protected ITagParser				subTagParser;

		/**
		 * Create a new TagAttributes
		 *
		 * @param hierarchy
		 */
		TagAttributes(TagHierarchy hierarchy)
		{
			this.hierarchy = hierarchy;
			this.map = new HashMap();
		}

		/**
		 * Retrieve the target attribute
		 *
		 * @param attrib the attribute to read
		 * @return the attribute value as String or null (if not defined)
		 */
		public final String getAttribValue(Enum attrib)
		{
			return (String)this.map.get(attrib.name());
		}

		/**
		 * Get all attributes found for current tag
		 *
		 * @param map the map where to store the attributes pair key-value
		 */
		public final void getAttributes(Map map)
		{
			// Copies into the caller's map and overwrites existing equal keys.
			map.putAll(this.map);
		}

		/**
		 * Get the secondary parser associated to the attribute
		 *
		 * @return the secondary {@link ITagParser}
		 */
		public final ITagParser getSubTagParser()
		{
			return this.subTagParser;
		}

		/**
		 * Get the tag at the given position
		 *
		 * @param pos
		 *            0 ~ current tag , 1 ~ parent tag ...
		 * @return the tag
		 */
		public final Enum getTagAt(int pos)
		{
			// Position 0 is the current tag and 1 its parent. How far up the chain can go depends
			// on the hierarchy implementation.
			return (Enum)this.hierarchy.getTagAt(pos);
		}

		/**
		 * Set the secondary parser that could parse the content of the current tag
		 *
		 * @param parser the secondary parsing engine
		 */
		public final void setSubTagParser(ITagParser parser)
		{
			this.subTagParser = parser;
		}
	}

	/**
	 * Handle parsing of content for current tag. For examples
	 * {@code <example>hello value: 0.991</example>} would give a TagContains
	 * containing the string "hello value: 0.991".
	 */
	public static final class TagContains
	{

		protected final TagAttributes	attributes;
		/**
		 * The shared parser buffer is not copied. Only the range from start to start+length
		 * belongs to this tag.
		 */
		protected final char			ch[];
		protected final int				start;
		protected final int				length;

		/**
		 * @param attribs
		 * @param ch
		 * @param start
		 * @param length
		 */
		TagContains(TagAttributes attribs, char ch[], int start, int length)
		{
			this.attributes = attribs;
			this.ch = ch;
			this.start = start;
			this.length = length;
		}

		/**
		 * A private function to help the decode of single string. The difficulty
		 * here is to remove the unused white-space (which in XML most of the
		 * time are the results of a nice indentation).
		 *
		 * @param normalize it trim blanks
		 * @return the string, or null if empty
		 */
		private final String read(boolean normalize)
		{
			String str = new String(this.ch, this.start, this.length);
			if(normalize)
			{
				str = str.trim();
			}
			// Empty content returns null instead of "". With normalize on, whitespace-only content
			// also returns null.
			return (str.length() == 0) ? null : str;
		}

		/**
		 * Give the tag contain a single float
		 *
		 * @return the decoded float or null
		 */
		public final Float decodeFloat()
		{
			Float value = null;
			String str = decodeString();
			if(str != null)
			{
				try
				{
					// Any failure, including an Error, yields null instead of throwing.
					value = ParserUtils.parseFloat(str);
				}
				catch(Throwable t)
				{
					// Not a float, returns null
				}
			}
			return value;
		}

		/**
		 * Give the tag contain a fixed size array of float
		 *
		 * @param numValue number of value to decode
		 * @return the decoded float or null
		 */
		@Deprecated
		public final float[] decodeFloatArray(int numValue)
		{
			float[] values = null;
			String str = decodeString();
			if(str != null)
			{
				// Tokens are split on whitespace. "1 2" with numValue 3 gives null, because
				// nextToken throws. "1 2 3 4" with numValue 3 gives {1, 2, 3}, and extra tokens
				// are ignored.
				StringTokenizer tokens = new StringTokenizer(str);
				values = new float[numValue];
				for(int i = 0; i < numValue; i++)
				{
					try
					{
						values[i] = Float.valueOf(ParserUtils.parseFloat(tokens.nextToken()));
					}
					catch(Exception e)
					{
						values = null;
						break;
					}
				}
			}
			return values;
		}

		/**
		 * Give the tag contain a single string
		 *
		 * @return the decoded string or null
		 */
		public final String decodeString()
		{
			return read(true);
		}

		/**
		 * Give the tag contents without triming it (certain use-case)
		 *
		 * @return the non-triming string value for the tag
		 */
		public final String decodeStringNoTrim()
		{
			return read(false);
		}

		/**
		 * Get the tag attributes. If there is an attribute like
		 * {@code disable="true"} you could get the value <i>true</i> by reading
		 * {@code contains.getAttributes().getAttribValue(...)}
		 *
		 * @return the attributes of the tag
		 */
		public final TagAttributes getAttributes()
		{
			return this.attributes;
		}
	}

	/**
	 * Lets TagAttributes query the tag chain without knowing the parser that builds it.
	 */
	static interface TagHierarchy
	{
		/**
		 * Retrieve the parent[pos]
		 *
		 * @param pos the position inside tree,
		 *  0 for the current tag, 1 the parent, 2 the grand-parent and so on
		 * @return the retrieved parent
		 */
		public Object getTagAt(int pos);
	}

	/**
	 * The custom enum list of interesting tag for this parse, the returned tag is passed to the
	 * {@link #parseTag(Enum, TagAttributes)} function
	 *
	 * @param name the XML tag read from the input stream
	 * @return the tag to override or null
	 */
	public T getTag(String name);

	/**
	 * Get the attribute classes to handle by the parser to be passed during
	 * {@link #parseTag(Enum, com.ixledex.io.ITagParser.TagAttributes)} {@link #parseTagEnd(Enum, com.ixledex.io.ITagParser.TagAttributes)}
	 * and {@link #parseTagContains(Enum, com.ixledex.io.ITagParser.TagContains)}
	 * for the currently parsed element
	 *
	 * @return a list of the Class to handle in the TagAttribute classes
	 */
	public Class[] getAttributeClasses();

	/**
	 * Handles the final step of the parsing engine
	 */
	public void parseEnd();

	/**
	 * Handles opening tag
	 *
	 * @param tag the source tag
	 * @param attribs the current attributes
	 */
	public void parseTag(T tag, TagAttributes attribs);

	/**
	 * Handles content inside tag
	 *
	 * @param tag the source tag
	 * @param contains the content, could be a mix of many element (comment, sub-tag, ...) or pure content
	 */
	public void parseTagContains(T tag, TagContains contains);

	/**
	 * Handles closing tag
	 *
	 * @param tag the parsed tag
	 * @param attribs the attributes from the parsed tag
	 * @see #parseTag(Enum, com.ixledex.io.ITagParser.TagAttributes)
	 */
	public void parseTagEnd(T tag, TagAttributes attribs);
}

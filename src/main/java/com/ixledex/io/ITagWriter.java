package com.ixledex.io;

import java.io.Closeable;
import java.io.IOException;

public interface ITagWriter extends Closeable
{
	/**
	 * Per-tag formatting state for writer implementations: the name plus indentation and content
	 * flags.
	 */
	public static class Tag
	{
		/**
		 * The tag name
		 */
		final String name;

		/**
		 * True if the tag has content
		 */
		boolean	hasContent;

		/**
		 *  base indentation of the tag
		 */
		int baseIndent;

		/**
		 * extra indentation of the content
		 */
		int extraIndent;

		/**
		 * constructor
		 *
		 * @param name the tag name
		 */
		public Tag(String name)
		{
			this.name = name;

			// A new tag starts with no content and no indentation. Writers set these later.
			this.hasContent = false;
			this.baseIndent = 0;
			this.extraIndent = 0;
		}

		/**
		 * Returns the total indent between base-indent & extra-indent
		 *
		 * @return the total indent
		 */
		final int totalIndent()
		{
			// For example, baseIndent 2 and extraIndent 1 give 3.
			return this.baseIndent + this.extraIndent;
		}

		@Override
		public final String toString()
		{
			return this.name;
		}
	}

	/**
	 * It notes the end of a current open tag
	 *
	 * @throws IOException if an error occurs when writing the end tag
	 */
	public void endTag() throws IOException;

	/**
	 * It writes an opening for the given tag
	 *
	 * @param tagEnum the tag to be opened
	 * @throws IOException if an error occurs when writing the tag
	 */
	public void writeTag(Object tagEnum) throws IOException;

	/**
	 * It writes the attribute pair of the given name.
	 *
	 * @param attribEnum the attribute name
	 * @param value the attribute value
	 * @throws IOException if an error occurs when writing the attribute
	 */
	public void writeTagAttribute(Object attribEnum, String value) throws IOException;

	/**
	 * It writes content inside the opened tag
	 *
	 * @param value the inner-content to write
	 * @throws IOException if an error occurs when writing the content
	 */
	@Deprecated
	public void writeTagContent(String value) throws IOException;
}

/*
 * Turns SAX events into calls on an ITagParser, matching element and attribute names against the
 * parser's enums. A stack of TagFrame entries follows the element nesting; an unrecognized
 * element, and everything inside it, gets a null entry. A second stack holds the active parsers: a
 * frame's attributes can offer a sub-parser, which is pushed when it recognizes a child element
 * and popped when that element ends. Text is gathered in one shared buffer and flushed to the
 * current parser before a child starts and when the element ends.
 */
package com.ixledex.io;

import com.ixledex.util.Array;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlTagParser extends DefaultHandler {

	final class TagFrame implements ITagParser.TagHierarchy {
		final Enum tag;
		final boolean pushed;
		final ITagParser.TagAttributes attributes;
		/**
		 * -1 means no text has arrived yet; otherwise it counts the chars of this frame's text
		 * held in textBuffer.
		 */
		protected int textLength;

		private int depth;
		private XmlTagParser owner = XmlTagParser.this;

		TagFrame(Enum tag, int depth, boolean pushed) {
			this.tag = tag;
			this.depth = depth;
			this.pushed = pushed;
			attributes = new ITagParser.TagAttributes(this);
			textLength = -1;
		}

		@Override
		public final Object getTagAt(int level) {
			// Level 0 is this tag and 1 is its parent: with depth 2 and level 1, index 1 is read.
			// Recognized frames only ever sit on recognized ancestors, so the read entry is not
			// null for level <= depth.
			return ((TagFrame)owner.tags.get(depth - level)).tag;
		}
	}

	/**
	 * Enum.valueOf throws when a class lacks the constant, so each attribute enum is tried in
	 * turn; null means no class knows the name, and the caller drops the attribute.
	 */
	static String resolveAttribute(ITagParser parser, String attributeName) {
		Class[] parserAttributes = parser.getAttributeClasses();
		for (Class cls: parserAttributes) {
			try {
				return Enum.valueOf(cls, attributeName).name();
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	private final Array/*<ITagParser>*/ parserStack;
	protected final Array/*<TagFrame>*/ tags;
	/**
	 * Only the top frame writes here, because a parent's text is flushed before a child element
	 * starts.
	 */
	private final char[] textBuffer;

	private XmlTagParser(ITagParser owner) {
		textBuffer = new char[1024];
		parserStack = new Array();
		tags = new Array();
		parserStack.add(owner);
	}

	private void flushText(TagFrame tag) {
		if (tag.textLength > 0) {
			((ITagParser) this.parserStack.peek()).parseTagContains(tag.tag, new ITagParser.TagContains(tag.attributes, textBuffer, 0, tag.textLength));
		}
		tag.textLength = -1;
	}

	public static void parse(ITagParser parser, InputStream is) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				// Each feature is set on its own, so a factory that rejects one still gets the
				// others and parsing goes on.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Throwable ignored) {
			}
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Throwable ignored) {
			}
			try {
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Throwable ignored) {
			}

			SAXParser sax = factory.newSAXParser();
			sax.parse(new InputSource(is), new XmlTagParser(parser));
		} catch (SAXException e) {
			throw ParserUtils.toIOException(e);
		} catch (ParserConfigurationException e) {
			throw ParserUtils.toIOException(e);
		}
	}

	@Override
	public final void characters(char[] chars, int offset, int len) {
		TagFrame tag = (TagFrame) this.tags.peek();
		if (tag != null) {
			if (tag.textLength < 0) {
				tag.textLength = 0;
			}
			// With 1000 chars buffered and a 100-char chunk, the 1000 are flushed and the 100
			// copied in. A 1500-char chunk can never fit, so it is passed to the parser straight
			// from the SAX array.
			if (tag.textLength + len > textBuffer.length) {
				flushText(tag);
				tag.textLength = 0;
				if (tag.textLength + len > textBuffer.length) {
					((ITagParser) this.parserStack.peek()).parseTagContains(tag.tag, new ITagParser.TagContains(tag.attributes, chars, offset, len));
					return;
				}
			}
			System.arraycopy(chars, offset, textBuffer, tag.textLength, len);
			tag.textLength = tag.textLength + len;
		}
	}

	@Override
	public final void endDocument() {
		// Every sub-parser pushed by startElement must have been popped, leaving only the root
		// parser.
		if (parserStack.size() != 1) {
			throw new IllegalStateException();
		}
		((ITagParser) this.parserStack.peek()).parseEnd();
	}

	@Override
	public final void endElement(String urn, String localName, String qName) {
		TagFrame tag = (TagFrame) this.tags.peek();
		if (tag != null) {
			flushText(tag);
			((ITagParser) this.parserStack.peek()).parseTagEnd(tag.tag, tag.attributes);
			if (tag.pushed) {
				parserStack.pop();
			}
		}
		// Popped even for a null entry, so this stack stays in step with startElement.
		tags.pop();
	}

	@Override
	public final void startElement(String urn, String localName, String qName, Attributes xmlAttributes) {
		ITagParser newSubParser = null;
		ITagParser parser = null;
		Enum tagElement = null;
		boolean pushedParser;

		// A child of an unrecognized element is skipped and gets a null entry too.
		if (tags.isEmpty() || tags.peek() != null) {
			if (qName != null && qName.length() > 0) {
				localName = qName;
			}
			if (!tags.isEmpty()) {
				flushText((TagFrame) this.tags.peek());
				// The parent's sub-parser gets the first try; if it recognizes the name, it
				// handles this element and its descendants.
				parser = ((TagFrame) this.tags.peek()).attributes.getSubTagParser();
				if (parser != null) {
					tagElement = parser.getTag(localName);
					if (tagElement != null) {
						newSubParser = parser;
						this.parserStack.push(newSubParser);
						pushedParser = true;
					} else {
						pushedParser = false;
					}
				} else {
					pushedParser = false;
				}
			} else {
				pushedParser = false;
			}

			if (tagElement == null) {
				parser = (ITagParser) this.parserStack.peek();
				tagElement = parser.getTag(localName);
			}
		} else {
			pushedParser = false;
		}

		if (tagElement != null) {
			TagFrame tag = new TagFrame(tagElement, this.tags.size(), pushedParser);
			for (int i = 0; i < xmlAttributes.getLength(); i++) {
				String attributeName = xmlAttributes.getLocalName(i);
				if (attributeName.length() == 0) {
					attributeName = xmlAttributes.getQName(i);
				}
				// Names are resolved against the parser that recognized the tag.
				attributeName = resolveAttribute(parser, attributeName);
				if (attributeName != null) {
					String attributeValue = xmlAttributes.getValue(i);
					tag.attributes.map.put(attributeName, attributeValue);
				}
			}
			tags.push(tag);
			// The frame is pushed first, so getTagAt works inside parseTag.
			parser.parseTag(tagElement, tag.attributes);
		} else {
			tags.push(null);
		}
	}
}

/*
 * Builds a tree of JsonNode objects from json-simple's streaming events, then, when the outermost
 * object closes, replays that tree as open-tag and close-tag events to ITagParser implementations,
 * followed by a single parseEnd. Each key whose value is an object becomes a tag, and its
 * string-valued leaf entries become attributes. Array elements are stored as sibling entries
 * sharing one key, so repeated values look like repeated tags. objectStack holds the nodes being
 * filled, arrayStack the objects receiving array elements, tagStack the open frames and parsers
 * the active ITagParser chain.
 */
package com.ixledex.io;

import com.ixledex.util.Array;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;

/**
 * Routing events for simple json parse to relative calls of TageParser
 */
public class JsonTagParser implements ContentHandler
{

	static final class JsonNode
	{
		/**
		 * Holds an entry's primitive converted to a String, or the JsonNode of a nested object;
		 * stays null for a JSON null.
		 */
		Object				value;
		String				key;
		Array		children;

		JsonNode()
		{
			this.children = new Array();
		}

		@Override
		public final String toString()
		{
			return key;
		}
	}

	static final class TagFrame implements ITagParser.TagHierarchy
	{
		private final Array stack;
		private Object tag;
		private int depth;
		final ITagParser.TagAttributes attributes;

		TagFrame(Array stack, Object tag, int depth)
		{
			this.stack = stack;
			this.tag = tag;
			this.depth = depth;

			this.attributes = new ITagParser.TagAttributes(this);
		}

		@Override
		public final Object getTagAt(int pos)
		{
			// A frame's depth equals its index in tagStack, because walkTags pushes one frame per
			// level starting at depth 0; for a frame at depth 2, pos 1 reads index 1, its parent.
			TagFrame hierarchy = (TagFrame)this.stack.get(this.depth - pos);
			return hierarchy.tag;
		}
	}

	/**
	 * Starts with the root parser; walkTags pushes a parent's sub-tag parser for a child's subtree
	 * and pops it afterwards, so endObject expects exactly one left.
	 */
	private final Array parsers;
	private final Array tagStack;
	private final Array objectStack;
	private final Array arrayStack;

	/**
	 * private for now, static call for initialization is preferred
	 *
	 * @param parser
	 */
	private JsonTagParser(ITagParser parser)
	{
		this.parsers = new Array();
		this.parsers.add(parser);

		this.tagStack = new Array();

		this.objectStack = new Array();
		this.arrayStack = new Array();
	}

	/**
	 * @param tree non null object to adopt json tag/attributes pair
	 * @param json json expression to parse
	 * @throws IOException for error during parsing
	 */
	public static void parse(ITagParser tree, InputStream json)
	{
		try
		{
			JsonTagParser parser = new JsonTagParser(tree);
			new JSONParser().parse(new InputStreamReader(json), parser);
		}
		catch(Throwable t)
		{
			// Every failure, checked or not, is converted to an IOException and rethrown through
			// sneakyThrow, so it escapes although the method declares no checked exception.
			throw sneakyThrow(ParserUtils.toIOException(t));
		}
	}

	/**
	 * Throws the given throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased at runtime, so the checked exception passes without a throws clause;
		// the return type only lets callers write throw.
		throw (T)thrown;
	}

	private final void walkTags(JsonNode node, int depth)
	{
		String attribName;
		String attribValue;
		boolean stringValue;
		ITagParser nesterTagParser, nextParser;
		Enum s;
		// Only entries holding an object become tags; primitive entries at this level are read as
		// attributes of the enclosing tag instead.
		for(JsonNode subNode : (Iterable<JsonNode>)node.children)
		{
			if(subNode.value instanceof JsonNode)
			{
				JsonNode nestedNode = (JsonNode)subNode.value;
				nesterTagParser = null;
				nextParser = null;
				s = null;
				boolean pushedParser = false;
				if(!this.tagStack.isEmpty())
				{
					// get parser from parent's default one
					TagFrame pTag = (TagFrame)this.tagStack.peek();
					nesterTagParser = pTag.attributes.getSubTagParser();

					if(nesterTagParser != null)
					{
						s = nesterTagParser.getTag(subNode.key);
						if(s != null)
						{
							// The tag was found in the nested "own" handler
							pushedParser = true;
							this.parsers.push(nesterTagParser);
							nextParser = nesterTagParser;
						}
						else
						{
							nesterTagParser = null;
						}
					}
				}

				// A key unknown to the chosen parser is skipped together with its whole subtree,
				// so nested tags get no events either.
				if(nesterTagParser == null)
				{
					nextParser = (ITagParser)this.parsers.peek();
					s = nextParser.getTag(subNode.key);

					if(s == null)
					{
						// skip if not found
						continue;
					}
				}

				TagFrame tag = new TagFrame(this.tagStack, s, depth);
				// retrieve tag attributes
				for(JsonNode attributeNode : (Iterable<JsonNode>)nestedNode.children)
				{
					// Entries holding a String and no children count as attributes; nested objects
					// and JSON nulls are left out, while numbers and booleans arrive already
					// converted to strings.
					stringValue = attributeNode.children.isEmpty() && (attributeNode.value instanceof String);
					if(stringValue)
					{
						attribName = XmlTagParser.resolveAttribute(nextParser, attributeNode.key);
						if(attribName != null)
						{
							attribValue = (String)attributeNode.value;
							tag.attributes.map.put(attribName, attribValue);
						}
					}
				}

				// event for open tag
				this.tagStack.push(tag);

				nextParser.parseTag(s, tag.attributes);

				// recursively walk tree
				walkTags(nestedNode, depth + 1);

				// event for close tag
				nextParser.parseTagEnd(s, tag.attributes);
				this.tagStack.pop();

				// Pops only the parser this iteration pushed, keeping the parsers stack balanced
				// through recursion.
				if(pushedParser)
				{
					this.parsers.pop();
				}
			}
		}
	}

	@Override
	public final boolean endArray()
	{
		this.arrayStack.pop();
		return true;
	}

	@Override
	public final void endJSON()
	{
		// Items left on either stack mean some object or array was never closed.
		if(this.objectStack.isEmpty() == false || this.arrayStack.isEmpty() == false)
			throw new IllegalStateException();
	}

	@Override
	public final boolean endObject()
	{
		JsonNode node = (JsonNode)this.objectStack.pop();
		if(this.objectStack.isEmpty())
		{
			// Only the outermost object's end starts the walk, so the whole document is buffered
			// before any tag event fires.
			walkTags(node, 0);

			if(this.parsers.size() != 1)
				throw new IllegalStateException();

			ITagParser parser = (ITagParser)this.parsers.peek();
			parser.parseEnd();
		}
		return true;
	}

	@Override
	public final boolean endObjectEntry()
	{
		this.objectStack.pop();
		return true;
	}

	@Override
	public final boolean primitive(final Object value)
	{
		JsonNode node = (JsonNode)this.objectStack.peek();
		// A non-null value means an earlier array element already filled this entry. A sibling
		// node with the same key takes its place, as in startObject.
		if(node.value != null)
		{
			JsonNode array = new JsonNode();
			array.key = node.key;
			((JsonNode)this.arrayStack.peek()).children.add(array);
			this.objectStack.pop();
			this.objectStack.push(array);
			node = array;
		}
		node.value = value == null ? null : value.toString();
		return true;
	}

	@Override
	public final boolean startArray()
	{
		// The entry is lifted off to reach the object beneath it, which collects later elements as
		// sibling entries. For {"b":[1,2]}, 1 fills entry b and 2 creates a second entry b.
		JsonNode node = (JsonNode)this.objectStack.pop();
		this.arrayStack.push(this.objectStack.peek());
		this.objectStack.push(node);
		return true;
	}

	@Override
	public final void startJSON()
	{
		this.objectStack.clear();
		this.arrayStack.clear();
	}

	@Override
	public final boolean startObject()
	{
		JsonNode node = new JsonNode();
		if(!this.objectStack.isEmpty())
		{
			JsonNode parent = (JsonNode)this.objectStack.peek();
			if(parent.value != null)
			{
				// We come from an array
				JsonNode array = new JsonNode();
				array.key = parent.key;
				((JsonNode)this.arrayStack.peek()).children.add(array);
				this.objectStack.pop();
				this.objectStack.push(array);
				parent = array;
			}
			// The new object becomes the value of the entry being filled; the root has no
			// enclosing entry, so nothing links to it.
			parent.value = node;
		}
		this.objectStack.push(node);
		return true;
	}

	@Override
	public final boolean startObjectEntry(final String key)
	{
		JsonNode node = new JsonNode();
		node.key = key;
		((JsonNode)this.objectStack.peek()).children.add(node);
		this.objectStack.push(node);
		return true;
	}

}

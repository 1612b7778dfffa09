/*
 * Converts an AnimGraph to and from a tag stream. Writing emits the params block, then the
 * keyframe, skeleton and morph roots, each written depth-first with integer ids so a node met
 * again is written only as its id. Reading runs through the ITagParser callbacks: parseTag creates
 * or looks up a node by id, attaches it to the graph or to the node on top of the serializer
 * context stack, and pushes it, while parseTagEnd pops. The nodesById map and the context stack
 * persist across callbacks, so they accumulate over a whole document.
 */
package com.ixledex.serialize;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.animation.graph.Params;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class AnimGraphRW implements ITagParser {

	/**
	 * Starts as an empty graph from the constructor; parsing fills it and get returns it.
	 */
	public AnimGraph animGraph;
	
	/**
	 * Parsed id to node, so a later tag carrying the same id reuses the node instead of building a
	 * second one.
	 */
	private final HashMap nodesById;
	private final Serializer serializer;
	/**
	 * Parse stack shared by every callback; each node or field tag pushes in parseTag and its end
	 * tag pops.
	 */
	private final Serializer.Context serializerContext;
	
	/**
	 * Construct the reader/writer.
	 */
	public AnimGraphRW() {
		this.animGraph = new AnimGraph();
		this.nodesById = new HashMap();
		this.serializer = new Serializer();
		this.serializerContext = this.serializer.createContext();
	}
	
	/**
	 * @param tagWriter ITagWriter
	 * @param node GraphNode
	 * @param nodeIds HashMap
	 * @param writeDefaultValues boolean
	 */
	private final void writeNode(ITagWriter tagWriter, GraphNode node, HashMap nodeIds, boolean writeDefaultValues) throws IOException {
		// nodeIds maps each node to the id given on its first visit, equal to the map size at that
		// moment, so ids run 0, 1, 2 in depth-first order. Example: keyframe root gets 0 and its
		// first input 1; if the skeleton root is that same keyframe node, it is written as id 0
		// alone.
		Integer id = (Integer)nodeIds.get(node);
		if (id != null) {
			tagWriter.writeTagAttribute(Serializer.Attrib.id, ParserUtils.writeInt(id.intValue()));
		} else {
			String name = node.getName();
			if (name != null) {
				tagWriter.writeTagAttribute(Serializer.Attrib.name, name);
			}
			int ind = nodeIds.size();
			// Registering the node before its inputs are written means a cycle back to it ends in
			// the id-only branch instead of recursing forever.
			nodeIds.put(node, ind);
			
			tagWriter.writeTagAttribute(Serializer.Attrib.id, ParserUtils.writeInt(ind));
			
			// Write other properties.
			this.serializer.write(this.serializerContext, tagWriter, node);
			
			// Write the inputs.
			int numInputs = node.getNumInputs();
			// Null input slots are skipped; each written input carries its slot index so the
			// reader can restore it to the same slot even when earlier slots are empty.
			for (int i = 0; i < numInputs; i++) {
				GraphNode input = node.getInput(i);
				if (input != null) {
					tagWriter.writeTag(AnimGraphTag.input);
					tagWriter.writeTagAttribute(Serializer.Attrib.index, ParserUtils.writeInt(i));
					writeNode(tagWriter, input, nodeIds, writeDefaultValues);
					tagWriter.endTag();
				}
			}
		}
	}

	/**
	 * Write an AnimGraph instance.<br>
	 *
	 * @param tagWriter ITagWriter
	 * @param animGraph AnimGraph
	 * @param writeDefaultValues boolean<br>
	 */
	public static final void writeAnimGraph(ITagWriter tagWriter, AnimGraph animGraph, boolean writeDefaultValues) throws IOException {
		HashMap nodeIds = new HashMap();
		// A fresh map per call makes ids start at 0 for each graph written.
		new AnimGraphRW().write(tagWriter, animGraph, nodeIds, writeDefaultValues);
	}
	
	/**
	 * Returns the animation graph.
	 * 
	 * @return AnimGraph
	 */
	public final AnimGraph get() {
		return this.animGraph;
	}
	
	@Override
	public Class[] getAttributeClasses() {
		return new Class[]{Serializer.Attrib.class};
	}
	
	@Override
	public AnimGraphTag getTag(String name) {
		// Returns null rather than throwing for a name that is not a tag constant.
		return AnimGraphTag.fromName(name);
	}

	@Override
	public void parseEnd() {
	}
	
	public void parseTag(AnimGraphTag tag, ITagParser.TagAttributes attributes) {
		switch (tag) {
		case params: {
			// <params>
			break;
		}
		case paramBool: {
			// <paramBool>
			String name = attributes.getAttribValue(Serializer.Attrib.name);
			boolean value = ParserUtils.parseBool(attributes.getAttribValue(Serializer.Attrib.value));
			this.animGraph.getParams().setBool(name, value);
			break;
		}
		case paramInt: {
			// <paramInt>
			String name = attributes.getAttribValue(Serializer.Attrib.name);
			int value = ParserUtils.parseInt(attributes.getAttribValue(Serializer.Attrib.value));
			this.animGraph.getParams().setInt(name, value);
			break;
		}
		case paramFloat: {
			// <paramFloat>
			String name = attributes.getAttribValue(Serializer.Attrib.name);
			float value = ParserUtils.parseFloat(attributes.getAttribValue(Serializer.Attrib.value));
			this.animGraph.getParams().setFloat(name, value);
			break;
		}
		case keyframe:
		case skeleton:
		case morph:
		case input: {
			// <keyframe>
			// <skeleton>
			// <morph>
			// <input>
			String idStr = attributes.getAttribValue(Serializer.Attrib.id);
			// A missing id becomes -1, which is never stored in nodesById, so such a node is
			// always created anew and cannot be referenced by a later tag.
			int id = (idStr != null) ? Integer.parseInt(idStr) : -1;
			
			GraphNode node = (GraphNode)this.nodesById.get(id);
			boolean existingNode = (node != null);
			if (!existingNode) {
				String typeName = attributes.getAttribValue(Serializer.Attrib.type);
				
				if (typeName != null)
					typeName = Serializer.classNameForCompatibility(typeName);
				
				try {
					// The node is built from the type name and attributes alone; checked failures
					// are wrapped because parseTag declares no exceptions.
					node = (GraphNode)this.serializer.parseField(this.serializerContext, null, null, typeName, null, attributes);
				} catch (Throwable e) {
					if (e instanceof RuntimeException)
						throw ((RuntimeException)e);
					throw new RuntimeException(e);
				}
				
				String name = attributes.getAttribValue(Serializer.Attrib.name);
				if (name != null)
					node.setName(name);
				
				if (id != -1)
					this.nodesById.put(id, node);
			}
			
			// The tag decides where the node hangs; a keyframe node that is not an AnimNode fails
			// the cast with ClassCastException.
			switch (tag) {
			case keyframe:
				this.animGraph.setKeyFrameNode((AnimNode)node);
				break;
			case skeleton:
				this.animGraph.setSkeletonGraph(node);
				break;
			case morph:
				this.animGraph.setMorphGraph(node);
				break;
			case input: {
				// Get the current node at the stack and tie it to it.
				int inputInd = Integer.parseInt(attributes.getAttribValue(Serializer.Attrib.index));
				// The top of the stack is the node pushed by the enclosing node tag, because every
				// nested field or input tag has already been popped by its end tag.
				GraphNode currNode = (GraphNode)this.serializerContext.peekObject();
				
				// getMethod finds a public addInput, whether declared or inherited. Example: with 2
				// inputs and index 4, addInput runs three times. Any failure
				// is ignored and setInput gets the index as is.
				if (currNode.getNumInputs() <= inputInd) {
					try {
						Method addInputMethod = currNode.getClass().getMethod("addInput");
						while (currNode.getNumInputs() <= inputInd) {
							addInputMethod.invoke(currNode);
						}
					} catch (Throwable ignore) {
					}
				}
				
				// Runs for existing nodes too, so a shared node is linked into every slot that
				// names its id.
				currNode.setInput(inputInd, node);
				break;
				}
			}

			// Push the node into the parse stack.
			this.serializerContext.pushObject(node);
			
			// If the node was already created, it won't have a field.
			if (existingNode)
				this.serializerContext.pushField(null);
			break;
		}
		case field:
			// <field>
			this.serializer.parseField(this.serializerContext, attributes);
			break;
		}
	}

	@Override
	public void parseTag(Enum tag, ITagParser.TagAttributes attributes) {
		parseTag((AnimGraphTag) tag, attributes);
	}
	
	public void parseTagContains(AnimGraphTag tag, ITagParser.TagContains contains) {
	}

	@Override
	public void parseTagContains(Enum tag, ITagParser.TagContains contains) {
		parseTagContains((AnimGraphTag) tag, contains);
	}
	
	public void parseTagEnd(AnimGraphTag tag, ITagParser.TagAttributes attributes) {
		// Pops once for each tag kind that pushed in parseTag; params tags push nothing, and track
		// and animation tags are neither pushed nor popped.
		switch (tag) {
		case keyframe:
		case skeleton:
		case morph:
		case field:
		case input:
			this.serializerContext.pop();
			break;
		}
	}

	@Override
	public void parseTagEnd(Enum tag, ITagParser.TagAttributes attributes) {
		parseTagEnd((AnimGraphTag) tag, attributes);
	}
	
	/**
	 * @param tagWriter ITagWriter
	 * @param animGraph AnimGraph
	 * @param nodeIDs HashMap
	 * @param writeDefaultValues boolean
	 * @throws IOException on error
	 */
	public final void write(ITagWriter tagWriter, AnimGraph animGraph, HashMap nodeIDs, boolean writeDefaultValues) throws IOException {
		
		// Write params
		Params params = animGraph.getParams();
		// No params tag is written when the graph has no params; reading treats the params tag as
		// a no-op either way.
		if (params.getNumParams() > 0) {
			tagWriter.writeTag(AnimGraphTag.params);

			// Each value becomes its own typed tag with name and value attributes, matching the
			// paramBool, paramInt and paramFloat cases in parseTag.
			for (String key : (Iterable<String>) params.keySet()) {
				if (params.isBool(key)) {
					boolean b = params.getBool(key);
					tagWriter.writeTag(AnimGraphTag.paramBool);

					tagWriter.writeTagAttribute(Serializer.Attrib.name, key);
					tagWriter.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeBool(b));

					tagWriter.endTag();
				}
				if (params.isInt(key)) {
					int i = params.getInt(key);
					tagWriter.writeTag(AnimGraphTag.paramInt);

					tagWriter.writeTagAttribute(Serializer.Attrib.name, key);
					tagWriter.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeInt(i));

					tagWriter.endTag();
				}
				if (params.isFloat(key)) {
					float f = params.getFloat(key);
					tagWriter.writeTag(AnimGraphTag.paramFloat);

					tagWriter.writeTagAttribute(Serializer.Attrib.name, key);
					tagWriter.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeFloat(f));

					tagWriter.endTag();
				}
			}

			tagWriter.endTag();
		}
		
		// Write keyframe
		AnimNode keyFrameNode = animGraph.getKeyFrameNode();
		// The nodeIDs map is shared by all three roots, so a node reachable from two roots is
		// written in full under the first and as an id under the later ones.
		if (keyFrameNode != null) {
			tagWriter.writeTag(AnimGraphTag.keyframe);
			writeNode(tagWriter, keyFrameNode, nodeIDs, writeDefaultValues);
			tagWriter.endTag();
		}
		
		// Write skeleton
		GraphNode skeletonGraph = animGraph.getSkeletonGraph();
		if (skeletonGraph != null) {
			tagWriter.writeTag(AnimGraphTag.skeleton);
			writeNode(tagWriter, skeletonGraph, nodeIDs, writeDefaultValues);
			tagWriter.endTag();
		}
		
		// Write morph.
		GraphNode morphGraph = animGraph.getMorphGraph();
		if (morphGraph != null) {
			tagWriter.writeTag(AnimGraphTag.morph);
			writeNode(tagWriter, morphGraph, nodeIDs, writeDefaultValues);
			tagWriter.endTag();
		}
	}
	
	/**
	 * Constant names double as tag names, since fromName looks them up with valueOf.
	 */
	enum AnimGraphTag {
		params,
		paramBool,
		paramInt,
		paramFloat,
		keyframe,
		skeleton,
		morph,
		field,
		input,
		track,
		animation;
		
		public static AnimGraphTag fromName(String name) {
			// valueOf throws for an unknown name and for null; both are swallowed and yield null.
			AnimGraphTag tag = null;
			try {
				tag = AnimGraphTag.valueOf(name);
			} catch (Throwable ignore) {
			} 
			return tag;
		}
	}
	
}

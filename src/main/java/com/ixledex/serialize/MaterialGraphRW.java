/*
 * Converts a MaterialGraph to and from a tag stream. Writing emits the eye-space and screen-space
 * flag tags, then the positionModifier and color roots, each node written depth-first with ids so
 * a shared node appears in full once. Reading goes through the ITagParser callbacks: flag tags set
 * graph flags, node tags create or reuse a node by id, link it to the graph or to the node on top
 * of the serializer context stack, and push it, and parseTagEnd pops. The id map and context stack
 * persist across callbacks for the whole document.
 */
package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.serialize.api.BeanExtractor;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.util.HashMap;

public class MaterialGraphRW implements ITagParser {

	public MaterialGraph materialGraph;

	/**
	 * Parsed id to node, letting a repeated id reuse the node built for its first tag.
	 */
	private final HashMap nodesById;
	private final Serializer serializer;
	private final Serializer.Context serializerContext;

	/**
	 * Construct the reader/writer.
	 */
	public MaterialGraphRW() {
		this.materialGraph = new MaterialGraph();
		this.nodesById = new HashMap();
		// Registers a worldSpace-to-eyeSpace field-name mapping with this reader's serializer.
		HashMap fieldNameMap = new HashMap();
		fieldNameMap.put("worldSpace", "eyeSpace");
		this.serializer = new Serializer();
		this.serializer.setFieldNameMap(fieldNameMap);
		this.serializerContext = this.serializer.createContext();
	}

	/**
	 * @param tagWriter ITagWriter
	 * @param node GraphNode
	 * @param nodeIds HashMap
	 * @param writeDefaultValues boolean
	 */
	private final void writeNode(ITagWriter tagWriter, GraphNode node, HashMap nodeIds, boolean writeDefaultValues) throws IOException {
		Integer id = (Integer)nodeIds.get(node);
		if (id != null) {
			tagWriter.writeTagAttribute(Serializer.Attrib.id, ParserUtils.writeInt(id.intValue()));
		} else {
			// First visit takes id equal to the current map size (0, 1, 2 ...); registering before
			// recursion makes a cycle back here end in the id-only branch.
			int ind = nodeIds.size();
			nodeIds.put(node, ind);

			tagWriter.writeTagAttribute(Serializer.Attrib.id, ParserUtils.writeInt(ind));

			// Write other properties.
			ISerializer nodeSerializer = BeanExtractor.serializerOf(node.getClass());
			// numInputs is switched off on the node's serializer because inputs are written as
			// input tags below.
			nodeSerializer.setFieldActive("numInputs", false);
			String name = node.getName();
			if (name != null) {
				// Determine if the name needs stored.
				int nf = nodeSerializer.getNumFields();
				boolean storeName = true;
				for (int fi = 0; fi < nf; fi++) {
					String field = nodeSerializer.getFieldName(fi);
					if (field.equals("function")) {
						Object target = nodeSerializer.getField(node, field);
						if ((target != null) && (target.getClass() == MathFunction.class)) {
							String autoName = ((MathFunction) target).name();
							if (name.equals(autoName)) {
								storeName = false;
								break;
							}
						}
					}
				}

				// Store the name?
				if (storeName)
					tagWriter.writeTagAttribute(Serializer.Attrib.name, name);
			}
			this.serializer.serialize(this.serializerContext, tagWriter, nodeSerializer, node);

			// Write the inputs.
			int numInputs = node.getNumInputs();
			for (int i = 0; i < numInputs; i++) {
				// Each input slot exposes its linked node through getConnection; unconnected slots
				// give null and are skipped.
				GraphNode input = node.getInput(i).getConnection();
				if (input != null) {
					tagWriter.writeTag(MaterialGraphTag.input);
					tagWriter.writeTagAttribute(Serializer.Attrib.index, ParserUtils.writeInt(i));
					writeNode(tagWriter, input, nodeIds, writeDefaultValues);
					tagWriter.endTag();
				}
			}
		}
	}

	/**
	 * Write an MaterialGraph instance.<br>
	 *
	 * @param tagWriter ITagWriter
	 * @param materialGraph MaterialGraph
	 * @param writeDefaultValues boolean
	 */
	public static final void writeMaterialGraph(ITagWriter tagWriter, MaterialGraph materialGraph, boolean writeDefaultValues) throws IOException {
		// A fresh map per call makes ids start at 0 for each graph.
		HashMap nodeIds = new HashMap();
		new MaterialGraphRW().write(tagWriter, materialGraph, nodeIds, writeDefaultValues);
	}

	/**
	 * Returns the material graph.
	 *
	 * @return MaterialGraph
	 */
	public final MaterialGraph get() {
		return this.materialGraph;
	}

	@Override
	public Class[] getAttributeClasses() {
		return new Class[]{Serializer.Attrib.class};
	}

	@Override
	public MaterialGraphTag getTag(String name) {
		return MaterialGraphTag.fromName(name);
	}

	@Override
	public void parseEnd() {
	}

	public void parseTag(MaterialGraphTag tag, ITagParser.TagAttributes attributes) {
		switch (tag) {
		// Only true is ever recorded, matching the writer, which emits these tags only when the
		// flag is set.
		case positionModifierInEyeSpace:
		case positionModifierInWorldSpace: {
			// <positionModifierInEyeSpace> -> true.
			// <positionModifierInWorldSpace> -> true. Deprecated. Use positionModifierInEyeSpace now.
			this.materialGraph.setPositionModifierInEyeSpace(true);
			break;
		}
		case screenSpace: {
			this.materialGraph.setScreenSpace(true);
			break;
		}
		case positionModifier:
		case color:
		case input: {
			// <positionModifier>
			// <color>
			// <input>
			String idStr = attributes.getAttribValue(Serializer.Attrib.id);
			// A missing id becomes -1, which is never stored, so that node is always created fresh
			// and cannot be referenced again.
			int id = (idStr != null) ? Integer.parseInt(idStr) : -1;

			GraphNode node = (GraphNode)this.nodesById.get(id);
			boolean existingNode = (node != null);
			if (!existingNode) {
				String typeName = attributes.getAttribValue(Serializer.Attrib.type);

				if (typeName != null)
					typeName = Serializer.classNameForCompatibility(typeName);

				try {
					// Checked failures are wrapped because parseTag declares no exceptions.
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

			switch (tag) {
			case positionModifier:
				this.materialGraph.setPositionModifier(node);
				break;

			case color:
				this.materialGraph.setFragColor(node);
				break;

			case input: {
				// Get the current node at the stack and tie it to it.
				int inputInd = Integer.parseInt(attributes.getAttribValue(Serializer.Attrib.index));
				// The top of the stack is the enclosing node, since every nested field or input
				// tag has already been popped.
				GraphNode currNode = (GraphNode)this.serializerContext.peekObject();
				// Unlike the animation reader, no input slots are added here; connect receives the
				// index as read.
				currNode.connect(inputInd, node);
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
		parseTag((MaterialGraphTag) tag, attributes);
	}

	public void parseTagContains(MaterialGraphTag tag, ITagParser.TagContains contains) {
	}

	@Override
	public void parseTagContains(Enum tag, ITagParser.TagContains contains) {
		parseTagContains((MaterialGraphTag) tag, contains);
	}

	public void parseTagEnd(MaterialGraphTag tag, ITagParser.TagAttributes attributes) {
		// Node and field tags pop what parseTag pushed; the flag tags push nothing, so their ends
		// do nothing.
		switch (tag) {
		case positionModifier:
		case color:
		case field:
		case input:
			this.serializerContext.pop();
			break;
		case positionModifierInEyeSpace:
		case positionModifierInWorldSpace:
		case screenSpace:
			break;
		}
	}

	@Override
	public void parseTagEnd(Enum tag, ITagParser.TagAttributes attributes) {
		parseTagEnd((MaterialGraphTag) tag, attributes);
	}

	/**
	 * @param tagWriter ITagWriter
	 * @param materialGraph MaterialGraph
	 * @param nodeIDs HashMap
	 * @param writeDefaultValues boolean
	 * @throws IOException on error
	 */
	public final void write(ITagWriter tagWriter, MaterialGraph materialGraph, HashMap nodeIDs, boolean writeDefaultValues) throws IOException {
		GraphNode positionModifier = materialGraph.getPositionModifier();

		// Write eye space.
		boolean writeEyeSpace = materialGraph.isPositionModifierInEyeSpace();
		// The deprecated positionModifierInWorldSpace tag is read but never written, so rewriting
		// a file replaces it with positionModifierInEyeSpace.
		if (writeEyeSpace) {
			tagWriter.writeTag(MaterialGraphTag.positionModifierInEyeSpace);
			tagWriter.endTag();
		}

		// Write screen space.
		boolean screenSpace = materialGraph.isScreenSpace();
		if (screenSpace) {
			tagWriter.writeTag(MaterialGraphTag.screenSpace);
			tagWriter.endTag();
		}

		// Write positionModifier.
		if (positionModifier != null) {
			tagWriter.writeTag(MaterialGraphTag.positionModifier);
			writeNode(tagWriter, positionModifier, nodeIDs, writeDefaultValues);
			tagWriter.endTag();
		}

		// Write color.
		GraphNode fragColor = materialGraph.getFragColor();
		if (fragColor != null) {
			tagWriter.writeTag(MaterialGraphTag.color);
			writeNode(tagWriter, fragColor, nodeIDs, writeDefaultValues);
			tagWriter.endTag();
		}
	}

	/**
	 * Tag names equal the constant names, because fromName uses valueOf.
	 */
	enum MaterialGraphTag {
		screenSpace,
		positionModifierInEyeSpace,
		@Deprecated positionModifierInWorldSpace,
		positionModifier,
		color,
		field,
		input;

		public static MaterialGraphTag fromName(String name) {
			MaterialGraphTag tag = null;
			try {
				// An unknown or null name makes valueOf throw; the error is swallowed and null is
				// returned.
				tag = MaterialGraphTag.valueOf(name);
			} catch (Throwable ignore) {
			}
			return tag;
		}
	}

}

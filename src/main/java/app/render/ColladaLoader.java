/*
 * Holds the data model and streaming text readers for parsing a COLLADA document. Enums map
 * element, attribute and input-semantic names, and small holder classes collect per-node,
 * geometry, controller, material and animation data. Text content reaches an ArrayReader in chunks
 * through feed(). finish() flushes the last token, and result() or a typed getter checks that the
 * expected number of values arrived. The IndexedReader subclasses size their index buffers from a
 * primitive count, or from per-polygon vertex counts, multiplied by the number of distinct input
 * offsets.
 */
package app.render;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2i;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

public final class ColladaLoader {

static final class ParamDecl {
	String	name;
	int		index;
}

static final class InputRef {
	String			sourceId;
	int				offset;
	int				set;
	SourceSemantic	semantic	= SourceSemantic.UNKNOWN;
}

static final class PathParts {
	String	ref;
	String	path;

	/**
	 * Returns the text before the last '/', or null when there is none; for example
	 * "tex/wood/oak.png" gives "tex/wood". path must be set, or lastIndexOf throws a
	 * NullPointerException.
	 */
	final String directory() {
		int index = path.lastIndexOf("/");
		return index >= 0 ? path.substring(0, index) : null;
	}

	/**
	 * Returns the text after the last '.', or null when there is none; for example
	 * "tex/wood/oak.png" gives "png".
	 */
	final String extension() {
		int index = path.lastIndexOf(".");
		return index >= 0 ? path.substring(index + 1) : null;
	}
}

static enum Axis {
	ALL, X, Y, Z, ANGLE, UNKNOW;

	/**
	 * A null name means no axis was given and maps to ALL. valueOf is case-sensitive, so "x" as
	 * well as any unknown name becomes UNKNOW.
	 */
	static Axis parse(String in) {
		if (in == null)
			return ALL;
		try {
			return valueOf(in);
		} catch (Throwable t) {
			return UNKNOW;
		}
	}
}

static final class MorphData2 {
	String			source;
	final Array		inputs	= new Array();
	final Array		sources	= new Array();
}

static final class SkinData2 {
	String				source;
	FloatReader			bindShape;
	SkinWeightReader	weights;

	final Array			jointInputs	= new Array();
	final Array			sources	= new Array();
}

static final class ControllerData {
	String		id;
	SkinData2	skin;
	MorphData2	morph;

	/**
	 * Weights count only when both the skin and its weight reader exist, so a skin with no
	 * vertex_weights reports false.
	 */
	final boolean hasWeights() {
		return skin != null && skin.weights != null;
	}

	final boolean hasMorph() {
		return morph != null;
	}
}

public final static class ColladaDocument {
	String						id;
	String						name;
	String						sid;
	String						type;

	String						pendingName	= null;
	final Array					geometryInstances	= new Array();
	NodeStack					controller;
	final Array					children	= new Array();

	InstanceRef					instanceNode;

	final Array					floatSources	= new Array();
	final Array					paramSources	= new Array();

	ColladaDocument() {}

	/**
	 * Throws on an empty stack, so check hasGeometryInstances() first.
	 */
	final NodeStack currentStack() {
		// geometryInstances is used as a stack, so this returns the most recently added NodeStack.
		return (NodeStack) geometryInstances.get(geometryInstances.size() - 1);
	}

	/**
	 * Linear scan in insertion order, so when two sources share an id the earlier one wins. A null
	 * id throws, because equals is called on the argument.
	 */
	final FloatSource findFloatSource(String id) {
		for (Object object : floatSources) {
			FloatSource source = (FloatSource) object;
			if (id.equals(source.id))
				return source;
		}
		return null;
	}

	/**
	 * IDREF_array reads the id field and every other type reads name, with no fallback, so the
	 * result can be null.
	 */
	final String textFor(ElementType type) {
		switch (type) {
			case IDREF_array :
				return id;
			default :

				return name;
		}
	}

	/**
	 * Same preference as textFor, but the other field is used when the preferred one is null; null
	 * only when both are null.
	 */
	final String textOrDefault(ElementType type) {
		switch (type) {
			case IDREF_array :
				return id != null ? id : name;
			default :
				return name != null ? name : id;
		}
	}

	/**
	 * The id is taken from pendingName at call time, so the name must be set before this call for
	 * findFloatSource to match it later.
	 */
	final void addFloatSource(int tag, float[] data) {
		floatSources.add(new FloatSource(tag, data, pendingName));
	}

	final boolean hasInstanceNode() {
		return instanceNode != null && true;
	}

	/**
	 * For a non-IDREF type with name null and id "n1", textFor gives null and the fallback returns
	 * "n1".
	 */
	final String textWithFallback(ElementType type) {
		String name = textFor(type);
		if (name == null)
			name = textOrDefault(type);
		return name;
	}

	final boolean hasGeometryInstances() {
		return !geometryInstances.isEmpty();
	}

	final boolean isJoint() {
		// Exact, case-sensitive match on the type attribute value "JOINT".
		return type != null && type.equals("JOINT") && true;
	}

	final String getNodeName() {
		// The scoped sid takes precedence, and id is used only when sid is absent.
		return sid == null ? id : sid;
	}
}

static enum ElementType {
	COLLADA, asset, contributor, authoring_tool, library_images, image, library_animations, animation, sampler, channel, library_materials, material, instance_effect, library_effects, effect, profile_COMMON, newparam, surface, sampler2D, technique, phong, blinn, lambert, emission, ambient, diffuse, specular, shininess, transparent, transparency, extra, bump, library_geometries, geometry, mesh, technique_common, accessor, param, vertices, polylist, input, vcount, p, v, triangles, polygons, library_controllers, controller, morph, targets, skin, IDREF_array, Name_array, bind_shape_matrix, joints, vertex_weights, library_nodes, library_visual_scenes, visual_scene, node, translate, rotate, scale, matrix, instance_node, instance_geometry, bind_material, instance_material, bind_vertex_input, instance_controller, texture, source, init_from, Float, color, float_array;

	/**
	 * The constant Float is capitalised because float is a Java keyword, so the tag "float" is
	 * mapped by hand. Any other unknown tag returns null, which callers must handle. A null tag
	 * ends in a NullPointerException from the fallback.
	 */
	static ElementType parse(String text) {
		try {
			return valueOf(text);
		} catch (Throwable t) {
			return text.equals("float") ? Float : null;
		}
	}
}

enum AttributeName {
	id, name, type, url, material, count, stride, sid, semantic, source, offset, set, input_semantic, input_set, texture, texcoord, symbol, target, version, opaque
}

enum SourceSemantic {
	POSITION, VERTEX, TEXCOORD, NORMAL, COLOR, JOINT, WEIGHT, INV_BIND_MATRIX, INPUT, OUTPUT, INTERPOLATION, MORPH_TARGET, MORPH_WEIGHT, UNKNOWN;

	/**
	 * Unknown or null text yields UNKNOWN rather than an exception, because valueOf failures are
	 * caught.
	 */
	static SourceSemantic parse(String text) {
		try {
			return valueOf(text);
		} catch (Throwable t) {
			return UNKNOWN;
		}
	}
}

final static class AccessorParam {}

final static class SourcePair {
	final InputDesc	jointNames;
	final InputDesc	bindPoses;

	SourcePair(InputDesc jointNames, InputDesc bindPoses) {
		this.jointNames = jointNames;
		this.bindPoses = bindPoses;
	}
}

final static class SourceArray {
	final ElementType	type;
	StringReader		stringReader;
	FloatReader			floatReader;
	int					count	= 0;

	SourceArray(ElementType type) {
		this.type = type;
	}
}

final static class SourceRef {
	String		id;
	InputRef	input;
	InputRef	output;
}

static final class GeometryInfo {
	String					id;
	String					name;

	ParamList				vertices;
	boolean					skinned;

	final Array				sources		= new Array();
	final Array				primitives	= new Array();

	Mesh					mesh		= null;
	HashMap					extras		= new HashMap();
}

final static class NodeStack {
	String						id;

	final Array					items	= new Array();

	/**
	 * Returns the last item and throws when items is empty.
	 */
	final ValueNode top() {
		return (ValueNode) items.get(items.size() - 1);
	}
}

final static class StringPair {
	String	key;
	String	value;
}

final static class InputDesc {
	String			id;
	SourceArray	readers;
	SourceBuffer	buffer;

	final boolean isComplete() {
		// complete once readers are set and the buffer has both a stride and a count
		return readers == null
				|| buffer == null
				|| buffer.stride == 0
				|| buffer.count == 0 ? false : true;
	}
}

final static class ParamList {
	String				id;
	final Array	inputs	= new Array();
}

final static class SkinWeightReader extends IndexedReader {
	@Override
	final void build() {
		// ints holds the per-vertex influence counts, and it must be fully read before this runs,
		// because getInts throws on a partial array. For counts 2 and 3 with 2 distinct offsets,
		// the buffer holds (2+3)*2 = 10 ints. An existing buffer is kept.
		if (data == null && ints != null) {
			int[] dta = ints.getInts();
			int count = 0;
			for (int i = 0; i < dta.length; i++)
				count += dta[i];
			data = new IntReader(count * countUniqueOffsets());
		}
	}

	@Override
	final boolean hasData() {
		// Both the counts array and a non-empty index buffer are required.
		return ints != null && super.hasData();
	}
}

abstract static class IndexedReader {
	String				material;
	int					count;
	final Array			inputs	= new Array();
	ArrayReader			data;
	IntReader			ints;

	abstract void build();

	boolean hasData() {
		return data != null && data.capacity > 0;
	}

	/**
	 * Inputs are keyed by (offset, set) in a HashSet, so the result is the number of distinct
	 * keys. That is the number of index values stored per vertex.
	 */
	final int countUniqueOffsets() {
		HashSet<Vec2i> set = new HashSet<Vec2i>();
		for (Object object : inputs) {
			InputRef ref = (InputRef) object;
			set.add(new Vec2i(ref.offset, ref.set));
		}
		return set.size();
	}
}

final static class PolylistReader extends IndexedReader {
	@Override
	final void build() {
		// Each vcount entry is a polygon's vertex count. As for skin weights, the total times the
		// distinct offsets gives the index count, so vcount must be finished first.
		if (data == null && ints != null) {
			int[] dta = ints.getInts();
			int count = 0;
			for (int i = 0; i < dta.length; i++)
				count += dta[i];
			data = new IntReader(count * countUniqueOffsets());
		}
	}

	@Override
	final boolean hasData() {
		return ints != null && super.hasData();
	}
}

final static class TrianglesReader extends IndexedReader {
	@Override
	final void build() {
		// count is the triangle count; for example 4 triangles with 2 offsets need 4*3*2 = 24
		// ints. A zero size leaves data null, so hasData stays false.
		if (data == null) {
			int size = count * 3 * countUniqueOffsets();
			if (size > 0)
				data = new IntReader(size);
		}
	}
}

final static class PolygonsReader extends IndexedReader {
	@Override
	final void build() {
		// One group is created per polygon, and the distinct-offset count becomes the growth step
		// of each group.
		if (data == null && count > 0)
			data = new IntGroupReader(count, countUniqueOffsets());
	}

}

final static class InstanceRef {
	String		url;
}

final static class MaterialRef {
	String			id;
	String			name;
	String			symbol;
	MaterialStandard	material;
}

final static class InputGroups {
	final Array	channels	= new Array();
	final Array	samplers	= new Array();
	final Array	sources	= new Array();
}

final static class MaterialInfo {
	String				id;
	String				name;
	String				effect;
	String				technique;
	String				path;

	final MaterialStandard	material	= new MaterialStandard();

	final Array			params		= new Array();
	Integer				transparentMode	= null;
	Color4					color		= null;
	Float				alpha		= null;

	/**
	 * Multiplies the explicit alpha by the colour's alpha, each defaulting to 1; alpha 0.5 with
	 * color.a 0.8 gives 0.4.
	 */
	final float getAlpha() {
		float value = 1f;
		if (alpha != null)
			value *= alpha;
		if (color != null)
			value *= color.a;
		return value;
	}

	/**
	 * Multiplies alpha by the mean of the RGB channels; alpha 1 with colour (0.3, 0.6, 0.9) gives
	 * 0.6.
	 */
	final float getLuminance() {
		float value = 1f;
		if (alpha != null)
			value *= alpha;
		if (color != null)
			value *= (color.r + color.g + color.b) / 3f;
		return value;

	}
}

final static class FloatReader extends ArrayReader {
	FloatReader(int capacity) {
		super(capacity, new float[capacity]);
	}

	/**
	 * A token beyond capacity throws ArrayIndexOutOfBoundsException, because index is not checked
	 * here.
	 */
	@Override
	final void readToken(String token) {
		((float[]) data)[index++] = ParserUtils.parseFloat(token);
	}

	final float[] getFloats() {
		return (float[]) result();
	}
}

final static class IntReader extends ArrayReader {
	IntReader(int capacity) {
		super(capacity, new int[capacity]);
	}

	@Override
	final void readToken(String token) {
		((int[]) data)[index++] = ParserUtils.parseInt(token);
	}

	final int[] getInts() {
		return (int[]) result();
	}
}

static final class JointTrack {
	final ElementType		type;
	final JointMotion	motion;
	private String[]	jointNames;
	final int			count;
	final Transform[]	transforms;
	final KeyFrame[]	keyFrames;

	/**
	 * transforms and keyFrames are sized to the joint list and start as nulls, with each slot
	 * matching the joint name at the same index.
	 */
	JointTrack(JointMotion motion, String[] jointNames, ElementType type) {
		this.type = type;
		this.motion = motion;
		this.jointNames = jointNames;
		this.count = jointNames.length;
		this.transforms = new Transform[this.count];
		this.keyFrames = new KeyFrame[this.count];
	}

	/**
	 * Returns the first exact name match, or -1 when the joint is not in this track.
	 */
	final int indexOfJoint(String jointNode) {
		for (int i = 0; i < this.jointNames.length; i++)
			if (this.jointNames[i].equals(jointNode))
				return i;
		return -1;
	}
}

static final class FloatSource {
	final int		tag;
	final float[]	values;
	final String	id;

	FloatSource(int tag, float[] data, String id) {
		this.tag = tag;
		this.values = data;
		this.id = id;
	}
}

final static class SourceBuffer {
	int				stride;
	int				count;
	final Array		params	= new Array();
}

final static class ElementRef {
	String	id;
	String	target;
	String	sampler;
}

final static class ValueNode {
	String							sid;
	String							type;
	final Array						children	= new Array();
}

/**
 * capacity is the expected number of values and index is how many have been stored; result()
 * compares the two.
 */
static abstract class ArrayReader {
	int			capacity;
	final Object	data;
	protected int	index	= 0;

	private String	pending	= null;

	abstract void readToken(String token);

	ArrayReader(int capacity, Object data) {
		this.capacity = capacity;
		this.data = data;
	}

	/**
	 * Tokens may be split across chunks. A chunk that does not end in whitespace holds back its
	 * last token and prepends it to the next feed, so that token is only parsed once more text or
	 * finish arrives.
	 */
	final void feed(String text) {
		if (pending != null) {
			// The held-back text is joined with no separator, because it is the start of a token
			// cut at the chunk boundary.
			text = pending + text;
			pending = null;
		}

		// StringTokenizer's default delimiters are the same five whitespace characters checked
		// below, so the pending test and the tokenizing agree.
		StringTokenizer tokenizer = new StringTokenizer(text);
		while (tokenizer.hasMoreElements()) {
			String token = tokenizer.nextToken();
			// the last token may continue in the next chunk when the text does not end with whitespace
			if (!tokenizer.hasMoreElements() && !" \t\n\r\f".contains(text.substring(text.length() - 1, text.length())))
				pending = token;
			else
				readToken(token);
		}
	}

	void start() {}

	/**
	 * A trailing newline makes the text end in whitespace, so any held-back token is parsed
	 * instead of kept.
	 */
	void finish() {
		feed("\n");
	}

	protected Object result() {
		// Fewer values than declared throw; for example capacity 6 with 5 tokens read fails.
		if (capacity > index)
			throw new RuntimeException("Uncomplete array");
		return data;
	}
}

final static class IntGroupReader extends ArrayReader {
	private int	groupIndex	= 0;
	private int	groupStride;

	/**
	 * data holds one int[] per group, capacity2 is the growth step, and capacity/index track the
	 * current group rather than the group count. Each group needs start() before its first token,
	 * since the slot is null until then, and finish() after its last.
	 */
	IntGroupReader(int capacity, int capacity2) {
		// The int[][] length fixes how many groups must be finished before result() succeeds.
		super(capacity, new int[capacity][]);
		this.groupStride = capacity2;
	}

	@Override
	final void readToken(String token) {
		try {
			final int[][] ibase = (int[][]) data;
			// A full group grows by groupStride and keeps its filled prefix; for example capacity
			// 6 with stride 2 becomes 8.
			if (index >= capacity) { // resize
				int[] newGroup = new int[capacity + groupStride];
				System.arraycopy(ibase[groupIndex], 0, newGroup, 0, index);
				ibase[groupIndex] = newGroup;
				capacity = newGroup.length;
			}
			ibase[groupIndex][index++] = ParserUtils.parseInt(token);
		} catch (RuntimeException e) {
			// The stack trace is printed and the same exception rethrown, so callers still see the
			// parse failure.
			e.printStackTrace();
			throw e;
		}
	}

	final int[][] getGroups() {
		return (int[][]) result();
	}

	@Override
	final void start() {
		super.start();
		final int[][] ibase = (int[][]) data;
		// The first group starts with room for three strides, and later groups start at the
		// previous group's trimmed length; for stride 2 the first group holds 6.
		int capacity = groupIndex == 0 ? this.groupStride * 3 : ibase[this.groupIndex - 1].length;
		ibase[this.groupIndex] = new int[capacity];
		this.capacity = capacity;
		// Here capacity and index switch to the current group, replacing the group count given to
		// the constructor.
		this.index = 0;
	}

	@Override
	final void finish() {
		// The base finish flushes any held-back token before the group is trimmed.
		super.finish();
		final int[][] ibase = (int[][]) data;
		// The group is trimmed to the values actually read; for example 6 allocated with 4 read
		// leaves a length-4 array.
		if (index != capacity) {
			int[] temp = new int[index];
			System.arraycopy(ibase[groupIndex], 0, temp, 0, temp.length);
			ibase[groupIndex] = temp;
			index = temp.length;
			capacity = temp.length;
		}
		if (index != capacity)
			throw new RuntimeException("Uncomplete array");
		groupIndex++;
	}

	@Override
	protected final Object result() {
		// Complete only when every group has gone through finish(), since each one advances
		// groupIndex.
		final int[][] ibase = (int[][]) data;
		if (groupIndex != ibase.length)
			throw new RuntimeException("Uncomplete array");
		return ibase;
	}

}

final static class StringReader extends ArrayReader {
	StringReader(int capacity) {
		super(capacity, new String[capacity]);
	}

	@Override
	final void readToken(String token) {
		((String[]) data)[index++] = new String(token);
	}

	final String[] getStrings() {
		return (String[]) result();
	}
}

}

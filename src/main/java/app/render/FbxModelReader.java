package app.render;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureParam;
import com.ixledex.util.Array;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.InflaterInputStream;

public final class FbxModelReader {

	public boolean skeletonEnabled;

	public FbxModelReader() {
		this.skeletonEnabled = false;
		this.settings = null;
		this.mirrored = false;
		this.tokenType = NodeToken.IGNORE;
		this.nodeType = NodeToken.IGNORE;
		this.valueType = NodeToken.IGNORE;
		this.depth = 0;
		this.propertyStack = new Array();
		this.modelStack = new Array();
		this.geometryStack = new Array();
		this.materialStack = new Array();
		this.textureStack = new Array();
		this.fileStack = new Array();
		this.connections = new Array();
		this.deformers = new Array();
		this.takes = new Array();
		this.animationStacks = new Array();
		this.channelSets = new Array();
		this.textureRefs = new Array();
		this.keyCurves = new Array();
		this.jointIndexes = new HashMap<String, Integer>();
		this.modelsByName = new HashMap<String, ModelNode>();
		this.jointChains = new HashMap<Integer, Array>();
		this.state = new ReadState();
	}

	public ModelReaderSettings settings;
	public int position;

	public boolean mirrored;

	public NodeToken tokenType;
	public NodeToken nodeType;
	public NodeToken valueType;

	public int depth;

	public final Array propertyStack;
	public final Array modelStack;
	public final Array geometryStack;
	public final Array materialStack;
	public final Array textureStack;
	public final Array fileStack;

	public final Array connections;
	public final Array deformers;

	public final Array takes;
	public final Array animationStacks;
	public final Array channelSets;
	public final Array textureRefs;
	public final Array keyCurves;

	private final HashMap<String, Integer> jointIndexes;
	private final HashMap<String, ModelNode> modelsByName;
	private final HashMap<Integer, Array> jointChains;

	public final class ReadState {

		ReadState() {
		}

		public byte kind;
		public int offset;
		public byte flags;
		public int position;
		public int size;
		public byte marker;

	}

	public final ReadState state;

	public final boolean isTokenType(FbxModelReader.NodeToken token) {
		return tokenType == token;
	}

	public final ObjectType currentProperty() {
		return (ObjectType) propertyStack.get(propertyStack.size() - 1);
	}

	public final Long readLongValue(ByteInputStream stream) throws IOException {
		Object object;
		do {
			object = readValue(stream);
		} while (!(object instanceof Long));
		return (Long) object;
	}

	public final int[] readIntArray(ByteInputStream stream, int count) throws IOException {
		int[] array;
		if (count == 0) {
			array = null;
		} else {
			Object object = readValue(stream);
			if (object instanceof Integer) {
				array = new int[count];
				array[0] = ((Integer) object).intValue();
				for (int i = 1; i < count; i++) {
					readByte(stream);
					array[i] = readInt(stream);
				}
			} else if (object instanceof int[]) {
				array = (int[]) object;
			} else if (object instanceof long[]) {
				long[] values = (long[]) object;
				array = new int[values.length];
				for (int i = 0; i < values.length; i++) {
					array[i] = (int) values[i];
				}
			} else {
				array = null;
			}
		}
		return array;
	}

	public final Color3 readColor3(ByteInputStream stream) throws IOException {
		Object red;
		do {
			red = readValue(stream);
		} while (!(red instanceof Double));
		return new Color3(((Double) red).floatValue(),
				((Double) readValue(stream)).floatValue(), ((Double) readValue(stream)).floatValue());
	}

	public final ModelNode currentModel() {
		return (ModelNode) modelStack.get(-1 + modelStack.size());
	}

	public final float[] readFloatArray(ByteInputStream stream, int count) throws IOException {
		float[] arrays;
		if (count == 0) {
			arrays = null;
		} else {
			Object object = readValue(stream);
			if (object instanceof Double) {
				arrays = new float[count];
				arrays[0] = ((Double) object).floatValue();
				for (int i = 1; i < count; i++) {
					readByte(stream);
					arrays[i] = ((float) readDouble(stream));
				}
			} else if (object instanceof float[]) {
				arrays = (float[]) object;
			} else if (object instanceof double[]) {
				double[] values = (double[]) object;
				arrays = new float[values.length];
				for (int i = 0; i < values.length; i++) {
					arrays[i] = (float) values[i];
				}
			} else {
				arrays = null;
			}
		}
		return arrays;
	}

	public final long[] readLongArray(ByteInputStream stream, int count) throws IOException {
		long[] array;
		if (count == 0) {
			array = null;
		} else {
			Object object = readValue(stream);
			if (object instanceof Long) {
				array = new long[count];
				array[0] = ((Long) object).longValue();
				for (int i = 1; i < count; i++) {
					readByte(stream);
					array[i] = readLong(stream);
				}
			} else if (object instanceof long[]) {
				array = (long[]) object;
			} else {
				array = null;
			}
		}
		return array;
	}

	public final float readFloatValue(ByteInputStream stream) throws IOException {
		Object object;
		do {
			object = readValue(stream);
		} while (!(object instanceof Double));
		return ((Double) object).floatValue();
	}

	public final Vec3 readVec3(ByteInputStream stream) throws IOException {
		Object x;
		do {
			x = readValue(stream);
		} while (!(x instanceof Double));
		return new Vec3(((Double) x).floatValue(),
				((Double) readValue(stream)).floatValue(), ((Double) readValue(stream)).floatValue());
	}

	public final GeometryNode currentGeometry() {
		return (GeometryNode) geometryStack.get(-1 + geometryStack.size());
	}

	public final LayerElement currentLayerElement() {
		Array layers = currentGeometryNode().subMeshes;
		return (LayerElement) layers.get(layers.size() - 1);
	}

	public final Deformer currentDeformer() {
		return (Deformer) deformers.get(deformers.size() - 1);
	}

	public final MaterialNode currentMaterial() {
		return (MaterialNode) materialStack.get(materialStack.size() - 1);
	}

	public static final class Connection {
		public Connection(String from, String to, String property) {
			this.from = from;
			this.to = to;
			this.property = property;
		}

		final String from;

		final String to;

		final String property;

	}

	public static final class KeyValue extends NamedObject {

		public KeyValue() {
		}

		public int index;
		public float value;
		public KeyCurve curve;

	}

	static final class InflatedData {
		InflatedData(byte[] data, int stride, int count) {
			this.data = data;
			this.stride = stride;
			this.count = count;
		}

		final byte[] inflate() throws IOException {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(stride * count);
			InputStream inputStream = new InflaterInputStream(new ByteArrayInputStream(data));
			try {
				byte[] buffer = new byte[8192];
				do {
					int read = inputStream.read(buffer);
					if (read == -1) {
						break;
					}
					if (read > 0) {
						outputStream.write(buffer, 0, read);
					}
				} while (true);
			} finally {
				inputStream.close();
			}
			return outputStream.toByteArray();
		}

		private byte[] data;

		private int stride;

		private int count;
	}

	private final long readLong(ByteInputStream stream) throws IOException {
		long l = stream.readLong();
		position += 8;
		return l;
	}

	private final float readFloat(ByteInputStream stream) throws IOException {
		float f = stream.readFloat();
		position += 4;
		return f;
	}

	private final double readDouble(ByteInputStream stream) throws IOException {
		double d = stream.readDouble();
		position += 8;
		return d;
	}

	public final int readInt(ByteInputStream stream) throws IOException {
		int value = stream.readInt();
		position += 4;
		return value;
	}

	public static enum PropertyType {
		Lcl_Translation, Lcl_Rotation, Lcl_Scaling, RotationPivot, RotationOffset, ScalingPivot, ScalingOffset,
		PreRotation, PostRotation, GeometricTranslation, GeometricRotation, GeometricScaling, EmissiveColor,
		AmbientColor, DiffuseColor, SpecularColor, ShininessExponent, Opacity, EmissiveFactor, AmbientFactor,
		DiffuseFactor, SpecularFactor, UVSet, IGNORE;

		public static final PropertyType fromString(String string) {
			PropertyType result;
			try {
				String replaced = string.replace("|", "_").replace(" ", "_");
				result = PropertyType.valueOf(replaced);
			} catch (Exception exception) {
				result = PropertyType.IGNORE;
			}
			return result;
		}
	}

	public static final class ObjectType extends NamedObject {
		public String type;
	}

	public static enum NodeToken {
		FBXVersion, Objects, NodeAttribute, Geometry, Models, Model, TypeFlags, P, Property, Vertices,
		PolygonVertexIndex, Edges, Visibility, LayerElementColor, Colors, ColorIndex, LayerElementNormal, Normals,
		LayerElementUV, Name, UV, TextureUV, UVIndex, LayerElementTransparentUV, LayerElementMaterial, Materials,
		LayerElementTexture, BlendMode, TextureAlpha, TextureId, LayerElementTransparentTextures, LayerElementSmoothing,
		Smoothing, Children, Shape, SubDeformer, Deformer, Indexes, Weights, Transform, TransformLink, Takes, Current,
		Take, Channel, Default, KeyCount, Key, Material, Video, Texture, Type, FileName, Filename, RelativeFilename,
		Relations, Connections, C, Connect, AnimationStack, AnimationLayer, AnimationCurveNode, AnimationCurve, KeyTime,
		KeyValueFloat, SceneInfo, Content, Properties70, Properties60, IGNORE;

		public static final NodeToken fromString(String string) {
			NodeToken type = null;
			try {
				type = NodeToken.valueOf(string);
			} catch (Exception exception) {
				type = NodeToken.IGNORE;
			}
			return type;
		}
	}

	public static class TextureRef extends NamedObject {
		public String fileName;
		public String label;
		com.ixledex.material.Map.MapType mapType;

		final String getTextureName() {
			String string = null;
			if (this.label != null) {
				String labelName = ModelReaderSettings.materialName(this.label, true, false);
				if (labelName.length() == 0) {
					labelName = null;
				}
				string = labelName;
			}
			if (string == null && this.fileName != null) {
				String fileNameName = ModelReaderSettings.materialName(this.fileName, true, false);
				if (fileNameName.length() == 0) {
					fileNameName = null;
				}
				string = fileNameName;
			}
			if (string != null && string.length() <= 1) {
				string = null;
			}
			return string;
		}
	}

	public static final class Deformer extends NamedObject {
		public Deformer() {
			this.bone = null;
		}

		public int[] indexes;
		public float[] weights;
		public Mat4x4 transformLink;
		public Mat4x4 transformMatrix;
		ModelNode bone;
		final Array subDeformers = new Array();
	}

	public static class GeometryNode extends NamedObject {
		public GeometryNode() {
			uvIndexes = new HashMap();
			extraLayers = new HashMap();
			uvCoords = new HashMap();
			subMeshes = new Array();
		}

		public int[] polygonVertexIndex;
		public int[] smoothGroups;
		public int[] materialIndexes;
		public int[] textureIndexes;
		public int[] colorIndexes;
		public float[] vertices;
		public float[] colors;
		public float[] normals;
		Deformer deformer;
		public final HashMap uvIndexes;
		public final HashMap extraLayers;
		public final HashMap uvCoords;
		public final Array subMeshes;
	}

	public static final class ModelNode extends GeometryNode {
		public String modelType;
		final boolean isSkeleton() {
			boolean bool;
			if (this.modelType != null && this.modelType.equals("Skeleton")) {
				bool = true;
			} else {
				bool = false;
			}
			return bool;
		}
		public ModelNode() {
			children = new Array();
			geometries = new Array();
			materials = new Array();
			textures = new Array();
			localTransform = new TransformData();
			geometricTransform = new TransformData();
		}

		final Array children;
		final Array geometries;
		final Array materials;
		final Array textures;
		public final TransformData localTransform;
		public final TransformData geometricTransform;
	}

	public static final class MaterialNode extends NamedObject {
		public MaterialNode() {
			ambientFactor = 1.0F;
			diffuseFactor = 1.0F;
			specularFactor = 1.0F;
			emissiveFactor = 1.0F;
			shininess = -1.0F;
			opacity = 1.0F;
			textures = new Array();
		}

		public Color3 ambientColor;
		public float ambientFactor;
		public Color3 diffuseColor;
		public float diffuseFactor;
		public Color3 specularColor;
		public float specularFactor;
		public Color3 emissiveColor;
		public float emissiveFactor;
		public float shininess;
		public float opacity;
		final Array textures;
	}

	public static class NamedObject {
		NamedObject() {
		}

		String name;
		String rawName;

		public final String getName() {
			String string = (name != null) ? name : rawName;
			return string;
		}

		public final String getRawName() {
			String string = (rawName != null && rawName.length() > 0) ? rawName : name;

			return string;
		}
	}

	public static final class LayerElement extends NamedObject {
		public LayerElement() {
			this.uvLayers = new HashMap();
		}

		public int[] polygonIndexes;
		public float[] vertices;
		public float[] normals;
		public float[] tangents;
		public final HashMap uvLayers;
	}

	public static final class AnimationStack extends NamedObject {
		public AnimationStack() {
			channelSets = new Array();
		}

		Array channelSets;
	}

	public static final class ChannelBinding extends NamedObject {
		public ChannelBinding() {
			keyValues = new KeyValue[3][3];
			keyStack = new Array();
		}

		public final KeyValue[][] keyValues;
		public final Array keyStack;

		public final int getAxisIndex() {
			int i;
			if (keyStack.isEmpty()) {
				i = -1;
			} else {
				String string = ((KeyValue) keyStack.peek()).getName();
				if (string.equals("X")) {
					i = 0;
				} else if (string.equals("Y")) {
					i = 1;
				} else if (string.equals("Z")) {
					i = 2;
				} else {
					i = -1;
				}
			}
			return i;
		}

		final KeyFrame buildKeyFrame(FbxModelReader context) {
			CurveSampler sampler = new CurveSampler();
			TransformData values = findModel(context).localTransform.copy();
			for (int i = 0; i < 3; i++) {
				for (int axis = 0; axis < 3; axis++) {
					KeyValue value = keyValues[i][axis];
					if (value != null) {
						CurveChannel curve = sampler.channels[i];
						if (curve == null) {
							curve = new CurveChannel();
							curve.node = findModel(context);
							sampler.channels[i] = curve;
						}
						curve.curves[axis] = value.curve;
						values.values[i * 3 + axis] = value.value;
					}
				}
			}
			KeyFrame keyFrame = sampler.buildKeyFrame(values);
			if (keyFrame == null) {
				keyFrame = new KeyFrame(1);
				keyFrame.insert(0.0F, values.toTransform());
			}
			return keyFrame;
		}

		public final boolean containsKeyValue(KeyValue key) {
			boolean result = false;
			for (int y = 0; y < 3; y++) {
				for (int x = 0; x < 3; x++) {
					if (keyValues[y][x] == key) {
						result = true;
					}
				}
			}
			return result;
		}

		final ModelNode findModel(FbxModelReader context) {
			ModelNode mesh = null;
			NamedObject node = context.findObjectByName(getName());
			if (node instanceof ModelNode) {
				mesh = (ModelNode) node;
			}
			return mesh;
		}

	}

	public static final class AnimationTake extends NamedObject {
		public AnimationTake() {
			channelBindings = new Array();
		}

		public final Array channelBindings;
	}

	public final Mat4x4 readMatrix(ByteInputStream byteInputStream,
			int count) throws IOException {
		float[] fs = readFloatArray(byteInputStream, count);
		return fs != null ? new Mat4x4(fs) : null;
	}

	public static final class EmbeddedTexture extends TextureRef {
		public EmbeddedTexture() {
		}

		public byte[] content;
		Texture texture;
	}

	public static final class CurveChannel extends NamedObject {
		ModelNode node;
		final KeyCurve[] curves = new KeyCurve[3];
	}

	public static final class ChannelSet extends NamedObject {
		public ChannelSet() {
			channels = new Array();
		}

		Array channels;

		public final CurveSampler buildCurves(ModelNode node) {
			CurveSampler sampler = new CurveSampler();
			boolean known = false;
			for (CurveChannel curve : (Iterable<CurveChannel>) channels) {
				if (curve.node == node) {
					String channel = cleanName(curve.getRawName());
					if (channel.equals("T")) {
						sampler.channels[0] = curve;
						known = true;
					} else if (channel.equals("R")) {
						sampler.channels[1] = curve;
						known = true;
					} else if (channel.equals("S")) {
						sampler.channels[2] = curve;
						known = true;
					}
				}
			}

			return known ? sampler : null;
		}
		
	}

	public static final class TransformData {
		public Vec3 preRotation;
		public Vec3 postRotation;
		public Vec3 rotationPivot;
		public Vec3 rotationOffset;
		public Vec3 scalingPivot;
		public Vec3 scalingOffset;
		public boolean inheritsScale;
		public final float[] values;

		TransformData() {
			this.values = new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F };
		}

		public final TransformData copy() {
			TransformData data = new TransformData();
			System.arraycopy(this.values, 0, data.values, 0, 9);
			data.preRotation = (preRotation == null) ? null : preRotation.clone();
			data.postRotation = (postRotation == null) ? null : postRotation.clone();
			data.rotationPivot = (rotationPivot == null) ? null : rotationPivot.clone();
			data.rotationOffset = (rotationOffset == null) ? null : rotationOffset.clone();
			data.scalingPivot = (scalingPivot == null) ? null : scalingPivot.clone();
			data.scalingOffset = (scalingOffset != null) ? scalingOffset.clone() : null;
			data.inheritsScale = inheritsScale;

			return data;
		}

		final Transform toTransform() {
			Quat isolatedQuat = new Quat();
			Vec3 translation = new Vec3(values[0], values[1], values[2]);
			isolatedQuat.setAnglesZYX(MathFunc.toRadians(values[3]), MathFunc.toRadians(values[4]),
					MathFunc.toRadians(values[5]));
			Vec3 scaling = new Vec3(values[6], values[7], values[8]);
			if (preRotation != null) {
				Quat preRotMat = new Quat();
				preRotMat.setAnglesZYX(MathFunc.toRadians(preRotation.x), MathFunc.toRadians(preRotation.y),
						MathFunc.toRadians(preRotation.z));
				isolatedQuat.multiply(preRotMat, isolatedQuat);
			}
			if (postRotation != null) {
				Quat postRotMat = new Quat();
				postRotMat.setAnglesZYX(MathFunc.toRadians(postRotation.x), MathFunc.toRadians(postRotation.y),
						MathFunc.toRadians(postRotation.z));
				isolatedQuat.multiply(isolatedQuat, postRotMat);
			}
			Transform localTransform = new Transform();
			if (rotationPivot == null && scalingOffset == null && scalingPivot == null) {
				if (rotationOffset != null) {
					Vec3 finalPos = new Vec3();
					finalPos.add(translation, rotationOffset);
					localTransform.setPosition(finalPos);
				} else {
					localTransform.setPosition(translation);
				}
				localTransform.setRotation(isolatedQuat);
				localTransform.setScale(scaling);
			} else {
				Vec3 tempVec = new Vec3();
				Mat4x4 localMatrix = Mat4x4.identity();
				localMatrix.translateLocal(translation);
				if (rotationOffset != null) {
					localMatrix.translateLocal(rotationOffset);
				}
				if (rotationPivot != null) {
					localMatrix.translateLocal(rotationPivot);
				}
				localMatrix.rotate(isolatedQuat);
				if (rotationPivot != null) {
					tempVec.multiply(rotationPivot, -1.0F);
					localMatrix.translateLocal(tempVec);
				}
				if (scalingOffset != null) {
					localMatrix.translateLocal(scalingOffset);
				}
				if (scalingPivot != null) {
					localMatrix.translateLocal(scalingPivot);
				}
				localMatrix.scale3x3(scaling);
				if (scalingPivot != null) {
					tempVec.multiply(scalingPivot, -1.0F);
					localMatrix.translateLocal(tempVec);
				}
				localTransform.setMatrix(localMatrix);
			}
			return localTransform;
		}

		@Override
		public final Object clone() {
			return copy();
		}

	}

	/**
	 * Reads one typed property value of a binary FBX node.
	 */
	public final Object readValue(ByteInputStream byteInputStream)
			throws IOException {
		Object object;
		char c = (char) readByte(byteInputStream);
		switch (c) {
		case 'R': {
			int length = readInt(byteInputStream);
			object = readBytes(byteInputStream, length);
			break;
		}
		case 'l':
		case 'd': {
			int count = readInt(byteInputStream);
			int encoding = readInt(byteInputStream);
			int compressedLength = readInt(byteInputStream);
			if (encoding != 0) {
				byte[] compressed = readBytes(byteInputStream, compressedLength);
				byte[] inflated = new InflatedData(compressed, 8, count).inflate();
				object = c == 'l' ? byteInputStream.toLongs(inflated)
						: byteInputStream.toDoubles(inflated);
			} else if (c == 'l') {
				long[] ls = new long[count];
				object = ls;
				for (int i = 0; i < count; i++) {
					ls[i] = readLong(byteInputStream);
				}
			} else {
				double[] ds = new double[count];
				object = ds;
				for (int i = 0; i < count; i++) {
					ds[i] = readDouble(byteInputStream);
				}
			}
			break;
		}
		case 'S': {
			int length = byteInputStream.readInt();
			position += 4;
			object = readString(byteInputStream, length);
			break;
		}
		case 'L':
			object = Long.valueOf(readLong(byteInputStream));
			break;
		case 'f':
		case 'i': {
			int count = readInt(byteInputStream);
			int encoding = readInt(byteInputStream);
			int compressedLength = readInt(byteInputStream);
			if (encoding != 0) {
				byte[] compressed = readBytes(byteInputStream, compressedLength);
				byte[] inflated = new InflatedData(compressed, 4, count).inflate();
				object = (c == 'i' ? byteInputStream.toInts(inflated)
						: byteInputStream.toFloats(inflated));
			} else if (c == 'i') {
				int[] is = new int[count];
				object = is;
				for (int i = 0; i < count; i++) {
					is[i] = readInt(byteInputStream);
				}
			} else {
				float[] fs = new float[count];
				object = fs;
				for (int i = 0; i < count; i++) {
					fs[i] = readFloat(byteInputStream);
				}
			}
			break;
		}
		case 'D':
			object = Double.valueOf(readDouble(byteInputStream));
			break;
		case 'F':
			object = Float.valueOf(readFloat(byteInputStream));
			break;
		case 'I':
			object = Integer.valueOf(readInt(byteInputStream));
			break;
		case 'C':
			object = Character.valueOf((char) readByte(byteInputStream));
			break;
		case 'Y':
			readByte(byteInputStream);
			readByte(byteInputStream);
			object = new Object();
			break;
		default:
			throw new IOException("Unknown format: " + c + " ["
					+ Integer.toHexString(c) + "]");
		}
		return object;
	}

	/**
	 * Reads the property values up to the given end position; the first string becomes the raw name and the
	 * first long the name (object id).
	 */
	public final void readObjectName(ByteInputStream stream, int end, NamedObject object) throws IOException {
		while (end > position) {
			Object value = readValue(stream);
			if (value instanceof String) {
				if (object.rawName == null) {
					object.rawName = (String) value;
				}
				continue;
			}
			if (value instanceof Long && object.name == null) {
				object.name = ((Long) value).toString();
			}
		}
	}

	public final int readByte(ByteInputStream byteInputStream) throws IOException {
		int byteVal = byteInputStream.readByte();
		position++;
		return byteVal;
	}

	public final EmbeddedTexture currentImage() {
		return (FbxModelReader.EmbeddedTexture) fileStack.get(-1 + fileStack.size());
	}

	public final TextureRef currentTexture() {
		return (TextureRef) textureStack.get(-1 + textureStack.size());
	}

	public final AnimationTake currentTake() {
		return (AnimationTake) takes.get(takes.size() - 1);
	}

	public final ChannelBinding currentChannel() {
		AnimationTake take = currentTake();

		ChannelBinding channel = null;
		if (!take.channelBindings.isEmpty()) {
			channel = (ChannelBinding) take.channelBindings.get(take.channelBindings.size() - 1);
		}

		return channel;
	}

	public final KeyValue currentKeyValue() {
		ChannelBinding bind  = currentChannel();
		if (bind != null) {
			return (KeyValue) bind.keyStack.peek();
		} else {
			return null;
		}
	}

	public static final class KeyCurve extends NamedObject {
		public long[] keyTimes;
		public float[] keyValues;

	}

	public final KeyCurve currentKeyCurve() {
		return (KeyCurve) keyCurves.get(-1+keyCurves.size());
	}

	static final class CurveSampler extends NamedObject {
		CurveChannel[] channels = new CurveChannel[3];

		final KeyFrame buildKeyFrame(TransformData base) {
			TreeSet<Long> times = new TreeSet<Long>();
			for (CurveChannel channel : channels) {
				if (channel != null) {
					KeyCurve[] curves = channel.curves;
					for (int i = 0; i < 3; i++) {
						KeyCurve curve = curves[i];
						if (curve != null) {
							for (long time : curve.keyTimes) {
								times.add(time);
							}
						}
					}
				}
			}

			if (!times.isEmpty()) {
				float[] baseValues = base.values;
				TransformData sample = new TransformData();
				sample.preRotation = base.preRotation;
				sample.postRotation = base.postRotation;
				KeyFrame keyFrame = new KeyFrame(times.size());
				for (Long timeValue : times) {
					long time = timeValue;
					for (int i = 0; i < 3; i++) {
						CurveChannel channel = channels[i];
						for (int k = 0; k < 3; k++) {
							int index = i * 3 + k;
							if (channel != null && channel.curves[k] != null) {
								KeyCurve curve = channel.curves[k];
								float[] values = sample.values;
								int found = Arrays.binarySearch(curve.keyTimes, time);
								float v;
								if (found >= 0) {
									v = curve.keyValues[found];
								} else if (curve.keyTimes.length > 1 && found <= -2) {
									if (found < -curve.keyTimes.length) {
										v = curve.keyValues[curve.keyTimes.length - 1];
									} else {
										// linear interpolation between the surrounding keys
										int next = -found - 1;
										long t0 = curve.keyTimes[next - 1];
										long t1 = curve.keyTimes[next];
										float v0 = curve.keyValues[next - 1];
										v = (curve.keyValues[next] - v0) * (float) ((double) (time - t0) / (t1 - t0)) + v0;
									}
								} else {
									v = curve.keyValues[0];
								}
								values[index] = v;
							} else {
								sample.values[index] = baseValues[index];
							}
						}
					}
					keyFrame.insert(time / 1E09F, sample.toTransform());
				}
				return keyFrame;
			}
			return null;
		}
	}

	public final GeometryNode currentGeometryNode() {
		return nodeType == NodeToken.Model ? currentModel() : (nodeType == NodeToken.Geometry ? currentGeometry() : null);
	}

	private final ModelNode findNodeByName(ModelNode modelNode, String name) {
		ModelNode object = null;
		if (!name.equals(modelNode.getName())) {
			for (ModelNode child : (Iterable<ModelNode>) modelNode.children) {
				if ((object = findNodeByName(child, name)) != null) {
					break;
				}
			}
		} else {
			object = modelNode;
		}
		return object;
	}

	final NamedObject findObjectByName(String name) {
		NamedObject object = null;
		if (name != null) {
			for (ModelNode node : (Iterable<ModelNode>) modelStack) {
				if ((object = findNodeByName(node, name)) != null) {
					break;
				}
			}
			if (object == null) {
				for (GeometryNode node : (Iterable<GeometryNode>) geometryStack) {
					if (name.equals(node.getName())) {
						object = node;
						break;
					}
				}
			}
			if (object == null) {
				for (Deformer node : (Iterable<Deformer>) deformers) {
					if (name.equals(node.getName())) {
						object = node;
						break;
					}
				}
			}
			if (object == null) {
				for (AnimationStack node : (Iterable<AnimationStack>) animationStacks) {
					if (name.equals(node.getName())) {
						object = node;
						break;
					}
				}
			}
			if (object == null) {
				for (ChannelSet node : (Iterable<ChannelSet>) channelSets) {
					if (name.equals(node.getName())) {
						object = node;
						break;
					}
				}
			}
			if (object == null) {
				for (CurveChannel node : (Iterable<CurveChannel>) textureRefs) {
					if (name.equals(node.getName())) {
						object = node;
						break;
					}
				}
			}
			if (object == null) {
				for (KeyCurve node : (Iterable<KeyCurve>) keyCurves) {
					if (name.equals(node.getName())) {
						object = node;
						break;
					}
				}
			}
			if (object == null) {
				for (MaterialNode node : (Iterable<MaterialNode>) materialStack) {
					if (name.equals(node.getName())) {
						object = node;
						break;
					}
				}
			}
			if (object == null) {
				for (TextureRef node : (Iterable<TextureRef>) textureStack) {
					if (name.equals(node.getName())) {
						object = node;
						break;
					}
				}
			}
			if (object == null) {
				for (ObjectType node : (Iterable<ObjectType>) propertyStack) {
					if (name.equals(node.getName())) {
						object = node;
						break;
					}
				}
			}
			if (object == null) {
				for (AnimationTake node : (Iterable<AnimationTake>) takes) {
					if (name.equals(node.getName())) {
						object = node;
						break;
					}
				}
			}
		}
		return object;
	}

	private final Deformer findDeformer(ModelNode modelNode) {
		Iterator iterator = deformers.iterator();
		while (iterator.hasNext()) {
			Deformer deformer = (Deformer) iterator.next();
			if (deformer.bone == modelNode) {
				return deformer;
			}
		}
		return null;
	}

	private final ModelNode findAndRemoveNode(Array models, String key) {
		ModelNode result = null;
		Iterator iterator = models.iterator();
		ModelNode mesh;
		while (iterator.hasNext()) {
			mesh = (ModelNode) iterator.next();
			if (key.equals(mesh.getName())) {
				models.remove(mesh);
				result = mesh;
			} else {
				result = findAndRemoveNode(mesh.children, key);
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

	private final ModelNode findParentOf(ModelNode mesh1, ModelNode mesh2) {
		ModelNode result = null;
		if (!mesh1.children.contains(mesh2)) {
			Iterator iterator = mesh1.children.iterator();
			while (iterator.hasNext()) {
				result = findParentOf((ModelNode) iterator.next(), mesh2);
				if (result != null) {
					break;
				}
			}
		} else {
			result = mesh1;
		}
		return result;
	}

	private final Mesh buildMesh(Model model, ModelNode rootNode,
			GeometryNode rawGeometry, HashSet<MaterialKey> addedMaterials) {
		Mesh mesh = new Mesh();
		mesh.name = cleanName(((NamedObject) rawGeometry).getRawName());
		boolean succ = rawGeometry.vertices != null
				&& rawGeometry.polygonVertexIndex != null;
		if (succ) {
			boolean skinEnabled = model.skeleton != null
					&& rawGeometry.deformer != null;
			boolean uv1Enabled = rawGeometry.uvCoords
					.containsKey(Integer.valueOf(0));
			boolean uv2Enabled = rawGeometry.uvCoords
					.containsKey(Integer.valueOf(-1));
			boolean colorEnabled = rawGeometry.colors != null;
			boolean smoothEnabled = rawGeometry.smoothGroups != null;
			boolean scaleMatEnabled = rawGeometry.materialIndexes != null
					&& rawGeometry.materialIndexes.length > 1;
			boolean scaleTexEnabled = rawGeometry.textureIndexes != null
					&& rawGeometry.textureIndexes.length > 1;
			LightingMode lightingMode = settings.lighting;
			if (lightingMode == LightingMode.Default) {
				if (smoothEnabled) {
					if (settings.lightingSmoothAngle > 0.0F) {
						lightingMode = LightingMode.SmoothGroupAndAngle;
					} else {
						lightingMode = LightingMode.SmoothGroup;
					}
				} else if (settings.lightingSmoothAngle > 0.0F) {
					lightingMode = LightingMode.SmoothAngle;
				} else {
					lightingMode = LightingMode.PerVertex;
				}
			}
			boolean normalEnabled = lightingMode != LightingMode.None;
			VertexData metaData = new VertexData();
			metaData.positions = new Vec3Array(rawGeometry.vertices);
			if (uv1Enabled) {
				metaData.texCoords = new Vec2Array(
						(float[]) rawGeometry.uvCoords.get(Integer.valueOf(0)));
			}
			if (uv2Enabled) {
				metaData.texCoords2 = new Vec2Array(
						(float[]) rawGeometry.uvCoords.get(Integer.valueOf(-1)));
			}
			if (colorEnabled) {
				byte[] color = new byte[4];
				int length = rawGeometry.colors.length / 4;
				metaData.colors = new VecByteArray(4, length);
				for (int i = 0; i < length; i++) {
					int idx = i << 2;
					color[0] = Color4
							.floatToByte(rawGeometry.colors[idx]);
					color[1] = Color4
							.floatToByte(rawGeometry.colors[idx + 1]);
					color[2] = Color4
							.floatToByte(rawGeometry.colors[idx + 2]);
					color[3] = Color4
							.floatToByte(rawGeometry.colors[idx + 3]);
					metaData.colors.set(i, color);
				}
			}
			if (normalEnabled && rawGeometry.normals != null) {
				metaData.normals = new Vec3Array(rawGeometry.normals);
			}
			// morph targets: copies of the base data with the shape offsets added
			HashMap<String, VertexData> extraLayers = new HashMap<String, VertexData>();
			for (LayerElement refData : (Iterable<LayerElement>) rawGeometry.subMeshes) {
				if (refData != null && refData.polygonIndexes != null
						&& refData.vertices != null) {
					float[] refUV0 = (float[]) refData.uvLayers
							.get(Integer.valueOf(0));
					float[] refUV1 = (float[]) refData.uvLayers
							.get(Integer.valueOf(-1));
					VertexData layerData = new VertexData();
					layerData.positions = metaData.positions.clone();
					if (uv1Enabled && refUV0 != null) {
						layerData.texCoords = metaData.texCoords.clone();
					}
					if (uv2Enabled && refUV1 != null) {
						layerData.texCoords2 = metaData.texCoords2.clone();
					}
					if (normalEnabled && refData.normals != null) {
						layerData.normals = metaData.normals.clone();
					}
					Vec3 vertexTmp = new Vec3();
					Vec2 uvTmp = new Vec2();
					Vec3 normalTmp = new Vec3();
					for (int i = 0; i < refData.polygonIndexes.length; i++) {
						int idx = refData.polygonIndexes[i];
						vertexTmp.set(refData.vertices[i * 3],
								refData.vertices[i * 3 + 1],
								refData.vertices[i * 3 + 2]);
						layerData.positions.add(idx, vertexTmp);
						if (uv1Enabled && refUV0 != null) {
							uvTmp.set(refUV0[i << 1], refUV0[(i << 1) + 1]);
							layerData.texCoords.add(idx, uvTmp);
						}
						if (uv2Enabled && refUV1 != null) {
							uvTmp.set(refUV1[i << 1], refUV1[(i << 1) + 1]);
							layerData.texCoords2.add(idx, uvTmp);
						}
						if (normalEnabled && refData.normals != null) {
							normalTmp.set(refData.normals[i * 3],
									refData.normals[i * 3 + 1],
									refData.normals[i * 3 + 2]);
							layerData.normals.add(idx, normalTmp);
						}
					}
					extraLayers.put(refData.getName(), layerData);
				}
			}
			if (extraLayers.isEmpty()) {
				extraLayers = null;
			}
			Transform local = rootNode.geometricTransform.toTransform();
			if (!local.isIdentity()) {
				Mat4x4 localMatrix = new Mat4x4();
				local.getMatrix(localMatrix);
				metaData.multiply(localMatrix);
				if (extraLayers != null) {
					for (VertexData layer : extraLayers.values()) {
						layer.multiply(localMatrix);
					}
				}
			}
			if (skinEnabled) {
				SkinVertex[] vertexSkinData = new SkinVertex[metaData.positions.length];
				for (int i = 0; i < vertexSkinData.length; i++) {
					vertexSkinData[i] = new SkinVertex(0);
				}
				for (Deformer subDeformer : (Iterable<Deformer>) rawGeometry.deformer.subDeformers) {
					if (subDeformer.bone != null) {
						String name = subDeformer.bone.getName();
						int index = jointIndexes.get(name).intValue();
						int length = 0;
						if (subDeformer.indexes != null
								&& subDeformer.weights != null
								&& subDeformer.indexes.length == subDeformer.weights.length) {
							length = subDeformer.indexes.length;
						}
						for (int i = 0; i < length; i++) {
							int modelIdx = subDeformer.indexes[i];
							float skinWeight = subDeformer.weights[i];
							SkinVertex skinData = vertexSkinData[modelIdx];
							int prevSize = skinData.ids.length;
							SkinVertex newSkinData = new SkinVertex(
									prevSize + 1);
							System.arraycopy(skinData.ids, 0, newSkinData.ids,
									0, prevSize);
							System.arraycopy(skinData.weights, 0,
									newSkinData.weights, 0, prevSize);
							newSkinData.ids[prevSize] = index;
							newSkinData.weights[prevSize] = skinWeight;
							vertexSkinData[modelIdx] = newSkinData;
						}
					}
				}
				SkinData finalData = new SkinData(vertexSkinData.length);
				for (int i = 0; i < vertexSkinData.length; i++) {
					SkinVertex skinVertexData = vertexSkinData[i];
					skinVertexData.weld();
					finalData.skinVertices.set(i, skinVertexData);
				}
				metaData.skin = finalData;
			}
			int allMatIdx = rawGeometry.materialIndexes != null
					&& rawGeometry.materialIndexes.length == 1 ? rawGeometry.materialIndexes[0]
					: -1;
			int allTexIdx = rawGeometry.textureIndexes != null
					&& rawGeometry.textureIndexes.length == 1 ? rawGeometry.textureIndexes[0]
					: -1;
			int[] uv0Indexes = (int[]) rawGeometry.uvIndexes
					.get(Integer.valueOf(0));
			int[] uv1Indexes = (int[]) rawGeometry.uvIndexes
					.get(Integer.valueOf(-1));
			GeometryIndexed.FaceStorage faceStorage = new GeometryIndexed.FaceStorage();
			Array prims = new Array();
			int totalCount = 0;
			for (int i = 0; i < rawGeometry.polygonVertexIndex.length; i++) {
				int vertexIdx = rawGeometry.polygonVertexIndex[i];
				// a negative index marks the last vertex of a polygon
				boolean isLast = vertexIdx < 0;
				if (isLast) {
					vertexIdx = -vertexIdx - 1;
				}
				int uvIndex0 = uv1Enabled == true ? (uv0Indexes != null ? uv0Indexes[i]
						: vertexIdx) : 0;
				int uvIndex1 = uv2Enabled == true ? (uv1Indexes != null ? uv1Indexes[i]
						: vertexIdx) : 0;
				int colorIndex = colorEnabled == true ? (rawGeometry.colorIndexes != null ? rawGeometry.colorIndexes[i]
						: vertexIdx) : 0;
				int normalIndex = normalEnabled == true ? vertexIdx : 0;
				int skinVertIndex = skinEnabled == true ? vertexIdx : 0;
				GeometryIndexed.VertexIndexed indexData = new GeometryIndexed.VertexIndexed(vertexIdx,
						uvIndex0, uvIndex1, normalIndex,
						colorIndex, skinVertIndex);
				prims.add(indexData);
				if (isLast || i >= rawGeometry.polygonVertexIndex.length - 1) {
					int matIdx = scaleMatEnabled == true ? rawGeometry.materialIndexes[totalCount]
							: allMatIdx;
					MaterialNode material = null;
					if (matIdx >= 0 && matIdx < rootNode.materials.size()) {
						material = (MaterialNode) rootNode.materials
								.get(matIdx);
					}
					int texIdx = scaleTexEnabled == true ? rawGeometry.textureIndexes[totalCount]
							: allTexIdx;
					TextureRef texture = null;
					if (texIdx >= 0 && texIdx < rootNode.textures.size()) {
						texture = (TextureRef) rootNode.textures
								.get(texIdx);
					}
					int matGroupIdx = -1;
					if (material != null || texture != null) {
						MaterialKey key = new MaterialKey(material, texture);
						if (!addedMaterials.contains(key)) {
							key.index = addedMaterials.size();
							addedMaterials.add(key);
							matGroupIdx = key.index;
						} else {
							for (MaterialKey first : addedMaterials) {
								if (first.equals(key)) {
									matGroupIdx = first.index;
									break;
								}
							}
						}
					}
					GeometryIndexed.VertexIndexed[] vertices = new GeometryIndexed.VertexIndexed[prims.size()];
					prims.toArray(vertices);
					GeometryIndexed.FaceIndexed[] triangles = Triangulation.triangulate(
							vertices, metaData.positions);
					if (triangles.length > 0) {
						Array faceArray = faceStorage.getStorage(matGroupIdx);
						for (GeometryIndexed.FaceIndexed face : triangles) {
							if (smoothEnabled) {
								face.setSmoothGroups((long) rawGeometry.smoothGroups[totalCount]);
							} else {
								face.setSmoothGroups(1L);
							}
							faceArray.add(face);
						}
					}
					prims.clear();
					totalCount++;
				}
			}
			if (rootNode == rawGeometry) {
				rawGeometry.polygonVertexIndex = null;
				rawGeometry.smoothGroups = null;
				rawGeometry.materialIndexes = null;
				rawGeometry.textureIndexes = null;
				rawGeometry.uvIndexes.clear();
				rawGeometry.vertices = null;
				rawGeometry.normals = null;
				rawGeometry.uvCoords.clear();
				rawGeometry.colors = null;
				rawGeometry.colorIndexes = null;
			}
			GeometryIndexed geomIndexed = new GeometryIndexed(lightingMode, true);
			geomIndexed.setFaces(faceStorage);
			if (lightingMode == LightingMode.SmoothAngle
					|| lightingMode == LightingMode.SmoothGroupAndAngle) {
				geomIndexed.setSmoothAngle(settings.lightingSmoothAngle);
			}
			geomIndexed.fillGeometry(mesh, metaData, extraLayers == null);
			if (extraLayers != null) {
				geomIndexed.fillTargets(mesh, extraLayers);
			}
		}
		return mesh;
	}

	private final void buildNode(Model model, ModelNode rootNode, Array meshes,
			HashSet<MaterialKey> addedMaterials, String skeleton) {
		boolean isLight = rootNode.modelType != null
				&& rootNode.modelType.equals("Light");
		if (!isLight) {
			if (connections.isEmpty()) {
				rootNode.materials.addAll(materialStack);
				rootNode.textures.addAll(textureStack);
			}
			String nodeName = null;
			Mesh mesh = null;
			if (!rootNode.isSkeleton()) {
				mesh = buildMesh(model, rootNode, rootNode, addedMaterials);
				if (skeleton != null) {
					mesh.setLinkToJoint(skeleton);
				}
				for (GeometryNode geomNode : (Iterable<GeometryNode>) rootNode.geometries) {
					Mesh childNode = buildMesh(model, rootNode, geomNode,
							addedMaterials);
					if (childNode.getNumGeometries() > 0) {
						mesh.addChild(childNode);
					}
				}
				Transform transform = rootNode.localTransform.toTransform();
				KeyFrame transforms = null;
				if (!transform.isIdentity()) {
					transforms = new KeyFrame();
					transforms.insert(0.0F, transform);
				}
				mesh.setTransforms(transforms);
				IExtraAsset extraAsset = settings.extraAsset;
				if (extraAsset != null && rootNode.modelType != null
						&& rootNode.modelType.equals("Camera")) {
					String cameraName = cleanName(rootNode.getRawName());
					Transform camera = new Transform();
					transforms = mesh.getTransforms();
					if (transforms != null && !transforms.isEmpty()) {
						camera.set((Transform) transforms.getValueAt(0));
					}
					try {
						extraAsset.onReadCamera(cameraName, camera);
					} catch (Throwable throwable) {
						Log.printStack(throwable);
					}
				}
			} else {
				nodeName = cleanName(rootNode.getRawName());
			}
			for (ModelNode child : (Iterable<ModelNode>) rootNode.children) {
				buildNode(model, child, mesh != null ? mesh.getChilds()
						: meshes, addedMaterials, nodeName);
			}
			if (mesh != null && hasGeometry(mesh)) {
				meshes.add(mesh);
			}
		}
	}

	public final void buildScene(Model model) {
		for (Connection connection : (Iterable<Connection>) connections) {
			NamedObject from = findObjectByName(connection.from);
			NamedObject object;
			if (from != null
					&& (object = findObjectByName(connection.to)) != null) {
				if (object instanceof ModelNode) {
					ModelNode to = (ModelNode) object;
					if (from instanceof ModelNode) {
						to.children.add(findAndRemoveNode(modelStack,
								connection.from));
					} else if (from instanceof ObjectType) {
						ObjectType type = (ObjectType) from;
						if (to.modelType == null) {
							to.modelType = type.type;
						}
					} else if (from instanceof GeometryNode) {
						to.geometries.add(from);
					} else if (from instanceof Deformer) {
						Deformer deformer = (Deformer) from;
						if (to.deformer != null) {
							throw new RuntimeException();
						}
						to.deformer = deformer;
					} else if (from instanceof MaterialNode) {
						to.materials.add(from);
					} else if (from instanceof TextureRef) {
						to.textures
								.add(from);
					} else if (from instanceof CurveChannel) {
						((CurveChannel) from).node = to;
					}
				} else if (object instanceof GeometryNode) {
					GeometryNode to = (GeometryNode) object;
					if (from instanceof Deformer) {
						Deformer deformer = (Deformer) from;
						if (to.deformer != null && to.deformer != from) {
							throw new RuntimeException();
						}
						to.deformer = deformer;
					}
				} else if (object instanceof Deformer) {
					Deformer to = (Deformer) object;
					if (from instanceof ModelNode) {
						ModelNode modelNode = (ModelNode) from;
						if (to.bone != null && to.bone != modelNode) {
							throw new RuntimeException();
						}
						to.bone = modelNode;
					} else if (from instanceof Deformer) {
						Deformer subDeformer = (Deformer) from;
						to.subDeformers.add(subDeformer);
					}
				} else if (object instanceof CurveChannel) {
					CurveChannel to = (CurveChannel) object;
					if (from instanceof KeyCurve) {
						KeyCurve keyCurve = (KeyCurve) from;
						for (int i = 0; i < 3; i++) {
							if (to.curves[i] == null) {
								to.curves[i] = keyCurve;
								break;
							}
						}
					}
				} else if (object instanceof MaterialNode) {
					MaterialNode to = (MaterialNode) object;
					if (from instanceof TextureRef) {
						TextureRef textureRef = (TextureRef) from;
						if (connection.property != null) {
							if (connection.property.contains("Diffuse")) {
								textureRef.mapType = com.ixledex.material.Map.MapType.Diffuse;
							} else if (connection.property.contains("Normal")) {
								textureRef.mapType = com.ixledex.material.Map.MapType.Normal;
							} else if (connection.property.contains("Transparency")) {
								textureRef.mapType = com.ixledex.material.Map.MapType.Opacity;
							} else if (connection.property.contains("Spec")) {
								textureRef.mapType = com.ixledex.material.Map.MapType.Specular;
							} else if (connection.property.contains("Emissive")) {
								textureRef.mapType = com.ixledex.material.Map.MapType.Emission;
							} else {
								Log.print("Unknown map:"
										+ connection.property);
							}
						}
						to.textures
								.add(from);
					}
				} else if (object instanceof AnimationStack) {
					AnimationStack to = (AnimationStack) object;
					if (from instanceof ChannelSet) {
						ChannelSet from2 = (ChannelSet) from;
						to.channelSets.add(from2);
					}
				} else if (object instanceof ChannelSet) {
					ChannelSet to = (ChannelSet) object;
					if (from instanceof CurveChannel) {
						CurveChannel from2 = (CurveChannel) from;
						to.channels.add(from2);
					}
				}
			}
		}
		for (Deformer deformer : (Iterable<Deformer>) deformers) {
			if (deformer.bone != null) {
				deformer.bone.modelType = "Skeleton";
			}
		}
		boolean extractTexture = settings.options
				.isReaderFbxExtractTexture();
		TextureList textures = model.assets.textures;
		HashMap<String, Texture> texMap = new HashMap<String, Texture>();
		try {
			for (EmbeddedTexture rawTexture : (Iterable<EmbeddedTexture>) fileStack) {
				String textureName = rawTexture.getTextureName();
				byte[] content = rawTexture.content;
				rawTexture.content = null;
				if (content != null && textureName != null) {
					if (extractTexture) {
						String location = settings.stream.getLocation();
						if (!isInsideFolder(location, textureName)) {
							Log.print("Texture not extracted: " + textureName);
							continue;
						}
						Stream stream = new Stream(location, textureName);
						if (!stream.exists()) {
							try (OutputStream outputStream = stream.openOut()) {
								outputStream.write(content);
							} catch (Throwable throwable) {
								Log.printStack(throwable);
							}
						}
					} else if (textures != null) {
						InputStream inputStream = new ByteArrayInputStream(
								content);
						Stream stream = new Stream(inputStream, textureName);
						ITexture loadedTexture = TextureIO.get()
								.readTexture(stream);
						if (loadedTexture != null) {
							TextureParam param = model.assets.textures
									.getDefaultTextureParam();
							rawTexture.texture = model.assets.textures
									.use(textureName);
							textures.read(rawTexture.texture,
									new ITexture[] { loadedTexture }, param);
							texMap.put(textureName, rawTexture.texture);
						}
					}
				}
			}
			if (skeletonEnabled == true) {
				buildSkeleton(model);
			}
			HashSet<MaterialKey> addedMaterials = new HashSet<MaterialKey>();
			for (ModelNode rootNode : (Iterable<ModelNode>) modelStack) {
				buildNode(model, rootNode, model.getMeshes(),
						addedMaterials, null);
			}
			if (skeletonEnabled == true) {
				if (model.skeleton != null) {
					fixSkeletonPose(model);
				}
				if (model.getNumAnimations() == 0) {
					float[] endTime = new float[] { 0.0F };
					findModelEndTime(model, endTime);
					if (endTime[0] > 0.0F) {
						Animation animation = new Animation();
						animation.start = 0.0F;
						animation.end = endTime[0];
						animation.speed = 45.0F;
						animation.loop = animation.start;
						model.addAnimation(animation);
						model.getAnimationContext().setAnimation(animation);
					}
				}
			}
			int matCount = addedMaterials.size();
			Array materials = new Array(matCount);
			materials.setSize(matCount);
			for (MaterialKey materialKey : addedMaterials) {
				MaterialNode matNode = materialKey.material;
				TextureRef textureRef = materialKey.texture;
				
				MaterialStandard material = new MaterialStandard();
				
				SurfaceStandard surface = material.getSurfaceDefault();
				MapList maps = surface.getMapList();
				if (matNode != null) {
					material.setName(cleanName(matNode.getRawName()));						
					if (matNode.ambientColor != null) {
						surface.ambient.set(matNode.ambientColor);
						surface.ambient.multiply(surface.ambient, matNode.ambientFactor);
					}
					if (matNode.diffuseColor != null) {
						surface.diffuse.set(matNode.diffuseColor);
						surface.diffuse.multiply(surface.diffuse, matNode.diffuseFactor);
					}
					if (matNode.specularColor != null) {
						surface.specular.set(matNode.specularColor);
						surface.specular.multiply(surface.specular, matNode.specularFactor);
					}
					if (matNode.emissiveColor != null) {
						surface.emission.set(matNode.emissiveColor);
						surface.emission.multiply(surface.emission, matNode.emissiveFactor);
					}
					if (matNode.shininess > 0.0F) {
						surface.setShininess(matNode.shininess);
					}
					surface.setTransparency(1.0F - matNode.opacity);
					for (TextureRef textureRef0 : (Iterable<TextureRef>) matNode.textures) {
						String texName = textureRef0.getTextureName();
						if (texName != null && textureRef0.mapType != null && maps.get(textureRef0.mapType) == null) {
							com.ixledex.material.Map map0 = new com.ixledex.material.Map(textureRef0.mapType);
							map0.setTexture(texMap.get(texName));
							if (map0.getTextureName() == null) {
								map0.setTexture(model.assets, settings.textureName(texName));
							}
							if (map0.getTextureName() != null) {
								maps.put(map0);
							}
						}
					}
					if (maps.get(com.ixledex.material.Map.MapType.Diffuse) == null) {
						com.ixledex.material.Map map0 = new com.ixledex.material.Map(
								com.ixledex.material.Map.MapType.Diffuse);
						for (TextureRef textureRef0 : (Iterable<TextureRef>) matNode.textures) {
							String texName = textureRef0.getTextureName();
							if (texName != null
									&& textureRef0.mapType == null) {
								map0.setTexture(texMap.get(texName));
								if (map0.getTextureName() == null) {
									map0.setTexture(model.assets,
											settings.textureName(texName));
								}
								if (map0.getTextureName() != null) {
									maps.put(map0);
									break;
								}
							}
						}
					}
				}
				if (textureRef != null) {
					com.ixledex.material.Map map0;
					if (material.getName() == null) {
						material.setName(cleanName(textureRef.getRawName()));
					}
					String texName = textureRef.getTextureName();
					if (texName != null
							&& maps.get(com.ixledex.material.Map.MapType.Diffuse) == null) {
						map0 = new com.ixledex.material.Map(com.ixledex.material.Map.MapType.Diffuse);
						map0.setTexture(texMap.get(texName));
						if (map0.getTextureName() == null) {
							map0.setTexture(model.assets,
									settings.textureName(texName));
						}
						if (map0.getTextureName() != null) {
							maps.put(map0);
						}
					}
				}
				materials.set(materialKey.index, material);
			}
			model.setMaterials(materials);
		} finally {
			for (Texture texture : texMap.values()) {
				texture.release();
			}
		}
	}

	private void applyTransform(Mesh mesh, Transform transform) {
		Transform newTransform = null;
		KeyFrame transforms = mesh.getTransforms();
		if (transforms != null || transform != null) {
			newTransform = new Transform();
			if (transform != null) {
				newTransform.set(transform);
			}
			if (transforms != null) {
				newTransform.multiply(
						newTransform,
						(Transform) transforms
								.getValueAt(0));
				mesh.setTransforms(null);
			}
			if (newTransform.isIdentity()) {
				newTransform = null;
			} else {
				Mat4x4 matrix = new Mat4x4();
				newTransform.getMatrix(matrix);
				for (GeometryData geometry : (Iterable<GeometryData>) mesh.getGeometries()) {
					geometry.getVertices().multiply(matrix);
				}
			}
		}
		for (Mesh child : (Iterable<Mesh>) mesh.getChilds()) {
			applyTransform(child, newTransform);
		}
	}

	private static final boolean hasGeometry(Mesh mesh) {
		boolean result = false;
		if (mesh.getNumGeometries() > 0) {
			result = true;
		} else {
			Iterator iterator = mesh.getChilds().iterator();
			while (iterator.hasNext()) {
				if (hasGeometry((Mesh) iterator.next())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private final boolean buildAnimation(Model model, JointMotion bindPose, String key,
			HashMap<ModelNode, KeyFrame> jointForms) {
		JointMotion jointMotion = bindPose.duplicateHierarchy(key);
		float endTime = 0.0F;
		for (int i = 0; i < jointMotion.joints.length; i++) {
			Joint joint = jointMotion.joints[i];
			ModelNode jointNode = modelsByName.get(joint.getName());
			KeyFrame jointForm = jointForms.get(jointNode);
			if (jointForm != null) {
				// combine with the animated non-joint nodes between this joint and its parent joint
				Array jointChain = jointChains.get(i);
				if (jointChain != null) {
					for (ModelNode next : (Iterable<ModelNode>) jointChain) {
						KeyFrame jointForm0 = jointForms.get(next);
						if (jointForm0 == null) {
							jointForm0 = jointForm;
						} else if (jointForm != null) {
							KeyFrame newKeys = new KeyFrame();
							KeyFrameTransform.multiply(newKeys,
									jointForm0,
									jointForm);
							jointForm0 = newKeys;
						}
						jointForm = jointForm0;
					}
				}
			} else {
				jointForm = bindPose.joints[i].keys
								.clone();
			}
			endTime = MathFunc.max(endTime, jointForm.getEndTime());
			joint.keys = jointForm;
		}
		Animation anim = new Animation();
		anim.start = 0.0F;
		anim.end = endTime;
		anim.loop = 0.0F;
		anim.loopDuration = 0.0F;
		anim.speed = 45.0F;
		model.addAnimation(anim, jointMotion);
		return true;
	}

	private final boolean buildAnimationStack(Model model,
			AnimationStack animationStack) {
		JointMotion motion = model.skeleton.getBindPose();
		CurveSampler curve;
		curve = null;
		HashMap<ModelNode, KeyFrame> jointForms = new HashMap<ModelNode, KeyFrame>();
		for (int i = 0; i < motion.joints.length; i++) {
			Joint joint = motion.joints[i];
			ModelNode jointNode = modelsByName.get(joint.getName());
			if (jointNode != null) {
				for (ChannelSet channelSet : (Iterable<ChannelSet>) animationStack.channelSets) {
					curve = channelSet.buildCurves(jointNode);
					if (curve != null) {
						KeyFrame jointForm = curve.buildKeyFrame(jointNode.localTransform);
						if (jointForm != null) {
							jointForms.put(jointNode, jointForm);
							break;
						}
					}
				}
			}
		}
		return buildAnimation(model, motion, cleanName(animationStack.getRawName()), jointForms);
	}

	private final void buildSkeleton(Model model) {
		ModelNode skeletonNode;
		for (ModelNode rootNode : (Iterable<ModelNode>) modelStack) {
			registerJoints(rootNode);
		}
		if (!jointIndexes.isEmpty()) {
			Joint[] joints = new Joint[jointIndexes.size()];
			for (Map.Entry<String, Integer> next : jointIndexes.entrySet()) {
				String jointName = next.getKey();
				int jointIndex = next.getValue();
				skeletonNode = (ModelNode) findObjectByName(jointName);
				Joint joint = new Joint(cleanName(skeletonNode.getRawName()));
				modelsByName.put(joint.getName(), skeletonNode);
				Array parents = new Array();
				for (ModelNode node = findOwnerNode(skeletonNode); node != null; node = findOwnerNode(node)) {
					Integer parentIdx = jointIndexes.get(node.getName());
					if (parentIdx != null) {
						joint.setParent(parentIdx);
						break;
					}
					parents.add(node);
				}
				if (!parents.isEmpty()) {
					jointChains.put(jointIndex, parents);
				}
				Transform transform = skeletonNode.localTransform.toTransform();
				for (int i = 0; i < parents.size(); i++) {
					ModelNode node = (ModelNode) parents
							.get(i);
					transform.multiply(node.localTransform.toTransform(), transform);
				}
				joint.keys.insert(0.0F, transform);
				joints[jointIndex] = joint;
			}

			JointMotion bindPose = new JointMotion("bind-pose", joints);
			model.skeleton = new Skeleton(bindPose);
			model.addAnimationBindPose();
			if (animationStacks.isEmpty()) {
				for (AnimationTake take : (Iterable<AnimationTake>) takes) {
					JointMotion motion = model.skeleton.getBindPose();
					HashMap<ModelNode, KeyFrame> jointForms = new HashMap<ModelNode, KeyFrame>();
					for (ChannelBinding channel : (Iterable<ChannelBinding>) take.channelBindings) {
						ModelNode jointNode = channel.findModel(this);
						if (jointNode == null || jointForms.containsKey(jointNode)) {
							continue;
						}
						KeyFrame jointForm = channel.buildKeyFrame(this);
						if (jointForm != null) {
							jointForms.put(jointNode, jointForm);
						}
					}
					buildAnimation(model, motion, take.getRawName(), jointForms);
				}
			} else {
				for (AnimationStack animationStack : (Iterable<AnimationStack>) animationStacks) {
					buildAnimationStack(model, animationStack);
				}
			}
			int animIndex = model.getNumAnimations() > 1 ? 1 : 0;
			Animation animation = model.getAnimation(animIndex);
			model.getAnimationContext().setAnimation(animation);
			HashMap sortData = model.skeleton.sort();
			model.skeleton.makeBindPoseMatrices();
			if (sortData != null) {
				model.skeleton.applySort(model, sortData);
			}
		}
	}

	private final ModelNode findOwnerNode(ModelNode skeletonNode) {
		ModelNode result = null;
		for (ModelNode node : (Iterable<ModelNode>) modelStack) {
			ModelNode foundNode = findParentOf(node, skeletonNode);
			if (foundNode != null) {
				result = foundNode;
				break;
			}
		}
		return result;
	}

	private static boolean isInsideFolder(String location, String name) {
		try {
			Path base = Paths.get(location == null ? "" : location).toAbsolutePath().normalize();
			Path target = base.resolve(name).normalize();
			return !target.equals(base) && target.startsWith(base);
		} catch (InvalidPathException exception) {
			return false;
		}
	}

	static final String cleanName(String name) {
		String resultName = name;
		int index = name.indexOf("\u0000\u0001");
		if (index >= 0) {
			resultName = name.substring(0, index).trim();
		}
		return resultName;
	}

	private final void fixSkeletonPose(Model model) {
		for (Mesh mesh : (Iterable<Mesh>) model.getMeshes()) {
			applyTransform(mesh, null);
		}
		JointMotion skeletonPose = model.skeleton.getBindPose();
		Deformer deformer;
		boolean transformLinkMatrix = true;
		Mat4x4 transformMatrix = null;
		for (int i = 0; i < skeletonPose.joints.length; i++) {
			Joint joint = skeletonPose.joints[i];
			ModelNode modelNode = modelsByName.get(joint.getName());
			deformer = findDeformer(modelNode);
			if (deformer != null && deformer.transformMatrix != null) {
				if (transformMatrix == null) {
					transformMatrix = deformer.transformMatrix.clone();
				} else if (!transformMatrix.equals(deformer.transformMatrix)) {
					transformLinkMatrix = false;
					break;
				}
			}
		}
		boolean useTransformLink = !transformLinkMatrix;
		Mat4x4[] jointTransforms = new Mat4x4[skeletonPose.joints.length];
		for (int i = 0; i < jointTransforms.length; i++) {
			Joint joint = skeletonPose.joints[i];
			ModelNode modelNode = modelsByName.get(joint.getName());
			Deformer s2 = findDeformer(modelNode);
			if (s2 != null) {
				Mat4x4 jointTransform = useTransformLink == true ? s2.transformMatrix
						: s2.transformLink;
				if (jointTransform != null) {
					jointTransforms[i] = jointTransform.clone();
					if (!useTransformLink) {
						jointTransforms[i].inverse(jointTransforms[i]);
					}
				}
			}
		}
		Mat4x4[] matrices = Mat4x4.allocate(skeletonPose.joints.length);
		skeletonPose.getAbsoluteMatrices(matrices, 0.0F);
		skeletonPose.relativeToAbsolute();
		for (int i = 0; i < jointTransforms.length; i++) {
			Mat4x4 transform = jointTransforms[i];
			if (transform != null) {
				Transform transform2 = new Transform();
				transform2.setMatrix(transform);
				Joint joint = skeletonPose.joints[i];
				joint.keys.clear();
				joint.keys.insert(0.0F, transform2);
			}
		}
		skeletonPose.absoluteToRelative();
		model.skeleton.makeBindPoseMatrices();
		Mat4x4[] jointLinks = new Mat4x4[skeletonPose.joints.length];
		Mat4x4 matrix2;
		matrix2 = new Mat4x4();
		int bindingJoints = 0;
		for (int i = 0; i < jointLinks.length; i++) {
			Mat4x4 matrix0 = matrices[i];
			Mat4x4 matrix1 = jointTransforms[i];
			if (matrix1 != null) {
				matrix2.inverse(matrix0);
				Mat4x4 matrix3 = new Mat4x4();
				matrix3.multiply(matrix1, matrix2);
				boolean ignore = false;
				if (matrix3.isIdentity()) {
					ignore = true;
				} else {
					Transform trs0 = new Transform();
					trs0.setMatrix(matrix3);
					Transform trs1 = new Transform();
					boolean mergeRS = IxleDex.get().isMerge(1, trs0, trs1);
					if (mergeRS) {
						matrix3.setIdentity();
						ignore = true;
					}
				}
				if (!ignore) {
					jointLinks[i] = matrix3;
					bindingJoints++;
				}
			}
		}
		// the skin matrices take each joint from its TransformLink, so skinned vertices stay where the file puts them
		if (bindingJoints > 0) {
			for (Mesh mesh : (Iterable<Mesh>) model.getMeshes()) {
				applyJointTransforms(mesh, skeletonPose, jointTransforms);
			}
		}
		for (Mesh mesh : (Iterable<Mesh>) model.getMeshes()) {
			bindToJoint(model.skeleton, mesh);
		}
	}

	private final void applyJointTransforms(Mesh mesh,
			JointMotion skeletonPose, Mat4x4[] jointTransforms) {
		String jointName = null;
		if (mesh.isLinkedToJoint()) {
			jointName = mesh.getLinkToJoint();
			int jointIndex = skeletonPose
					.indexOf(skeletonPose.getJoint(jointName));
			Mat4x4 updatedJoint = jointTransforms[jointIndex];
			if (updatedJoint != null) {
				Transform trs = new Transform();
				trs.setMatrix(updatedJoint);
				mesh.transform(trs);
			}
		}
		for (Mesh child : (Iterable<Mesh>) mesh.getChilds()) {
			applyJointTransforms(child, skeletonPose, jointTransforms);
		}
	}

	private final void findMaxEndTime(Mesh mesh, float[] time) {
		KeyFrame keys = mesh.getTransforms();
		if (keys != null) {
			time[0] = MathFunc.max(time[0], keys.getEndTime());
		}
		for (Mesh child : (Iterable<Mesh>) mesh.getChilds()) {
			findMaxEndTime(child, time);
		}
	}

	private final void findModelEndTime(Model model, float[] time) {
		for (Mesh child : (Iterable<Mesh>) model.getMeshes()) {
			findMaxEndTime(child, time);
		}
		for (Model child : (Iterable<Model>) model.getChilds()) {
			findModelEndTime(child, time);
		}
	}

	private void bindToJoint(Skeleton skeleton, Mesh mesh) {
		if (mesh.isLinkedToJoint()) {
			JointMotion motion = skeleton.getBindPose();
			int index = motion.indexOf(motion.getJoint(mesh.getLinkToJoint()));
			if (index >= 0) {
				Transform trs;
				Mat4x4 matrix = new Mat4x4();
				skeleton.getBindPoseMatrixInv(index, matrix);
				matrix.inverse(matrix);
				for (GeometryData geometry : (Iterable<GeometryData>) mesh.getGeometries()) {
					geometry.getVertices().multiply(matrix);
				}
				for (Mesh child : (Iterable<Mesh>) mesh.getChilds()) {
					trs = new Transform();
					trs.setMatrix(matrix);
					child.transform(trs);
				}
			}
		} else {
			for (Mesh child : (Iterable<Mesh>) mesh.getChilds()) {
				bindToJoint(skeleton, child);
			}
		}
	}

	private void registerJoints(ModelNode node) {
		if (node.isSkeleton()) {
			String name = node.getName();
			if (!jointIndexes.containsKey(name)) {
				jointIndexes.put(name, jointIndexes.size());
			}
		}
		for (ModelNode child : (Iterable<ModelNode>) node.children) {
			registerJoints(child);
		}
	}

	public final String readString(ByteInputStream stream, int length) throws IOException {
		byte[] buffer = new byte[length];
		stream.readBytes(buffer, 0, buffer.length);
		position += length;
		return new String(buffer);
	}

	public final byte[] readBytes(ByteInputStream stream, int length)
			throws IOException {
		byte[] buffer = new byte[length];
		stream.readBytes(buffer, 0, buffer.length);
		position += length;
		return buffer;
	}

	static final class MaterialKey {
		int index;
		final MaterialNode material;
		final TextureRef texture;

		public MaterialKey(MaterialNode node, TextureRef ref) {
			material = node;
			texture = ref;
		}

		@Override
		public final boolean equals(Object a) {
			boolean result = true;
			if (this == a) {

			} else if (a == null) {
				result = false;
			} else if (getClass() != a.getClass()) {
				result = false;
			} else {
				MaterialKey mk = (MaterialKey) a;
				if (mk.material != material) {
					result = false;
				} else {
					if (mk.texture != texture) {
						result = false;
					}
				}
			}

			return result;
		}

		@Override
		public final int hashCode() {
			long hash = ((material == null ? 0 : material.hashCode()) + 31L) * 31L;
			hash += texture != null ? texture.hashCode() : 0;
			return (int) (hash ^ hash >> 32);
		}

	}
}

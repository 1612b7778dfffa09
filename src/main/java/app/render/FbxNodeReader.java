package app.render;

import com.ixledex.io.ByteInputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Arrays;

/**
 * Walks the node records of a binary FBX file into a {@link FbxModelReader}: each object becomes an entry
 * of its stack, the child nodes that buildScene reads fill it through the current*() accessors, and all
 * other nodes are skipped by their end offset.
 */
public final class FbxNodeReader {

	public FbxNodeReader(FbxModelReader reader, ByteInputStream stream) {
		this.reader = reader;
		this.stream = stream;
	}

	private final FbxModelReader reader;
	private final ByteInputStream stream;

	/** 64-bit offsets, from version 7500 on */
	private boolean wide;

	/** the UV layer of the LayerElementUV being read: 0 for the first, -1 for the second */
	private int uvLayer;

	/** the token of the node whose children are being read */
	private FbxModelReader.NodeToken parent;

	/** the row of the current take's key values that its X, Y and Z channels fill: 0 under T, 1 under R, 2 under S */
	private int transformRow;

	/**
	 * Reads the header and version, then the top-level nodes up to the null record that ends them.
	 */
	public final void readNodes() throws IOException {
		if (!reader.readString(stream, 23).startsWith("Kaydara FBX Binary")) {
			throw new IOException("Not a binary FBX file");
		}
		wide = reader.readInt(stream) >= 7500;
		while (readNode()) {
		}
	}

	private final int readOffset() throws IOException {
		if (wide) {
			long offset = stream.readLong();
			reader.position += 8;
			return (int) offset;
		}
		return reader.readInt(stream);
	}

	/**
	 * Reads one node record with its children; false for the null record that ends a list.
	 */
	private final boolean readNode() throws IOException {
		int end = readOffset();
		int count = readOffset();
		int propertiesEnd = readOffset();
		String name = reader.readString(stream, reader.readByte(stream) & 0xFF);
		if (end == 0) {
			return false;
		}
		propertiesEnd += reader.position;
		reader.tokenType = FbxModelReader.NodeToken.fromString(name);
		if (readProperties(count, propertiesEnd)) {
			FbxModelReader.NodeToken grandParent = parent;
			parent = reader.tokenType;
			stream.seek(propertiesEnd);
			reader.position = propertiesEnd;
			reader.depth++;
			while (reader.position < end && readNode()) {
			}
			reader.depth--;
			parent = grandParent;
		}
		stream.seek(end);
		reader.position = end;
		return true;
	}

	/**
	 * Hands the properties of the node to the reader by its token; true when its children are read too.
	 */
	private final boolean readProperties(int count, int end) throws IOException {
		switch (reader.tokenType) {
		case Objects:
		case Connections:
		case Properties70:
		case Properties60:
		case LayerElementNormal:
		case LayerElementMaterial:
		case LayerElementSmoothing:
		case LayerElementColor:
		case LayerElementTexture:
		case Takes:
			return true;
		case LayerElementUV:
			uvLayer = -((Integer) reader.readValue(stream)).intValue();
			return true;
		case Model:
			// a take's Model names the model its channels animate
			if (parent == FbxModelReader.NodeToken.Take) {
				reader.currentTake().channelBindings.add(new FbxModelReader.ChannelBinding());
				reader.readObjectName(stream, end, reader.currentChannel());
				return true;
			}
			return readObject(reader.modelStack, new FbxModelReader.ModelNode(), end);
		case Geometry:
			return readObject(reader.geometryStack, new FbxModelReader.GeometryNode(), end);
		case NodeAttribute:
			return readObject(reader.propertyStack, new FbxModelReader.ObjectType(), end);
		case Material:
			return readObject(reader.materialStack, new FbxModelReader.MaterialNode(), end);
		case Texture:
			return readObject(reader.textureStack, new FbxModelReader.TextureRef(), end);
		case Video:
			return readObject(reader.fileStack, new FbxModelReader.EmbeddedTexture(), end);
		case Deformer:
			return readObject(reader.deformers, new FbxModelReader.Deformer(), end);
		case AnimationStack:
			return readObject(reader.animationStacks, new FbxModelReader.AnimationStack(), end);
		case AnimationLayer:
			return readObject(reader.channelSets, new FbxModelReader.ChannelSet(), end);
		case AnimationCurveNode:
			return readObject(reader.textureRefs, new FbxModelReader.CurveChannel(), end);
		case AnimationCurve:
			return readObject(reader.keyCurves, new FbxModelReader.KeyCurve(), end);
		case Take:
			return readObject(reader.takes, new FbxModelReader.AnimationTake(), end);
		case Channel:
			readChannel(end);
			return true;
		case Shape:
			reader.currentGeometryNode().subMeshes.add(new FbxModelReader.LayerElement());
			reader.readObjectName(stream, end, reader.currentLayerElement());
			return true;
		case TypeFlags:
			// an FBX 6 Model has its own TypeFlags
			if (parent == FbxModelReader.NodeToken.Model) {
				reader.currentModel().modelType = (String) reader.readValue(stream);
			} else {
				reader.currentProperty().type = (String) reader.readValue(stream);
			}
			break;
		case Vertices:
			if (parent == FbxModelReader.NodeToken.Shape) {
				reader.currentLayerElement().vertices = reader.readFloatArray(stream, count);
			} else {
				reader.currentGeometryNode().vertices = reader.readFloatArray(stream, count);
			}
			break;
		case PolygonVertexIndex:
			reader.currentGeometryNode().polygonVertexIndex = reader.readIntArray(stream, count);
			break;
		case Normals:
			if (parent == FbxModelReader.NodeToken.Shape) {
				reader.currentLayerElement().normals = reader.readFloatArray(stream, count);
			} else {
				reader.currentGeometryNode().normals = reader.readFloatArray(stream, count);
			}
			break;
		case UV:
			reader.currentGeometryNode().uvCoords.put(Integer.valueOf(uvLayer), reader.readFloatArray(stream, count));
			break;
		case UVIndex:
			reader.currentGeometryNode().uvIndexes.put(Integer.valueOf(uvLayer), reader.readIntArray(stream, count));
			break;
		case Materials:
			reader.currentGeometryNode().materialIndexes = reader.readIntArray(stream, count);
			break;
		case Smoothing:
			reader.currentGeometryNode().smoothGroups = reader.readIntArray(stream, count);
			break;
		case Colors:
			reader.currentGeometryNode().colors = reader.readFloatArray(stream, count);
			break;
		case ColorIndex:
			reader.currentGeometryNode().colorIndexes = reader.readIntArray(stream, count);
			break;
		case TextureId:
			reader.currentGeometryNode().textureIndexes = reader.readIntArray(stream, count);
			break;
		case P:
		case Property:
			readProperty();
			break;
		case FileName:
			// a take has a FileName too
			if (parent != FbxModelReader.NodeToken.Take) {
				reader.currentTexture().fileName = (String) reader.readValue(stream);
			}
			break;
		case Filename:
			reader.currentImage().fileName = (String) reader.readValue(stream);
			break;
		case RelativeFilename:
			(reader.nodeType == FbxModelReader.NodeToken.Video ? reader.currentImage() : reader.currentTexture()).label =
					(String) reader.readValue(stream);
			break;
		case Content:
			reader.currentImage().content = (byte[]) reader.readValue(stream);
			break;
		case Indexes:
			// a shape geometry has Indexes too
			if (reader.nodeType == FbxModelReader.NodeToken.Deformer) {
				reader.currentDeformer().indexes = reader.readIntArray(stream, count);
			} else if (parent == FbxModelReader.NodeToken.Shape) {
				reader.currentLayerElement().polygonIndexes = reader.readIntArray(stream, count);
			}
			break;
		case Weights:
			reader.currentDeformer().weights = reader.readFloatArray(stream, count);
			break;
		case Transform:
			reader.currentDeformer().transformMatrix = reader.readMatrix(stream, count);
			break;
		case TransformLink:
			// the file holds the joint's bind matrix, fixSkeletonPose takes it as the inverse of transformLink
			Mat4x4 link = reader.readMatrix(stream, count);
			reader.currentDeformer().transformLink = link != null ? link.inverse(link) : null;
			break;
		case KeyTime:
			reader.currentKeyCurve().keyTimes = reader.readLongArray(stream, count);
			break;
		case KeyValueFloat:
			reader.currentKeyCurve().keyValues = reader.readFloatArray(stream, count);
			break;
		case Default:
			// an AnimationCurve has a Default too
			if (parent == FbxModelReader.NodeToken.Channel) {
				reader.currentKeyValue().value = reader.readFloatValue(stream);
			}
			break;
		case KeyCount:
			FbxModelReader.KeyCurve curve = new FbxModelReader.KeyCurve();
			curve.keyTimes = new long[((Integer) reader.readValue(stream)).intValue()];
			curve.keyValues = new float[curve.keyTimes.length];
			reader.currentKeyValue().curve = curve;
			break;
		case Key:
			// each key is its time (a long), its value (a double) and interpolation data that holds neither
			FbxModelReader.KeyCurve keys = reader.currentKeyValue().curve;
			for (int i = 0; i < keys.keyTimes.length; i++) {
				keys.keyTimes[i] = reader.readLongValue(stream).longValue();
				keys.keyValues[i] = reader.readFloatValue(stream);
			}
			break;
		case C:
			// child id, parent id, and the parent's property the child is connected to
			reader.connections.add(new FbxModelReader.Connection(reader.readLongValue(stream).toString(),
					reader.readLongValue(stream).toString(), count > 3 ? (String) reader.readValue(stream) : null));
			break;
		case Connect:
			// the connection type, then child name, parent name and the parent's property the child is connected to
			reader.readValue(stream);
			reader.connections.add(new FbxModelReader.Connection((String) reader.readValue(stream),
					(String) reader.readValue(stream), count > 3 ? (String) reader.readValue(stream) : null));
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Reads a Channel of the current take's model as its newest key value; an X, Y or Z channel under a T, R or S
	 * channel becomes that row's key value.
	 */
	private final void readChannel(int end) throws IOException {
		FbxModelReader.ChannelBinding binding = reader.currentChannel();
		FbxModelReader.KeyValue value = new FbxModelReader.KeyValue();
		reader.readObjectName(stream, end, value);
		binding.keyStack.push(value);
		int axis = binding.getAxisIndex();
		if (axis < 0) {
			transformRow = Arrays.asList("T", "R", "S").indexOf(value.getName());
		} else if (transformRow >= 0) {
			binding.keyValues[transformRow][axis] = value;
		}
	}

	private final boolean readObject(Array stack, FbxModelReader.NamedObject object, int end) throws IOException {
		stack.add(object);
		reader.readObjectName(stream, end, object);
		reader.nodeType = reader.tokenType;
		return true;
	}

	/**
	 * Reads a P (FBX 6: Property) property of the current model (its transform) or material (its colours and factors).
	 */
	private final void readProperty() throws IOException {
		FbxModelReader.PropertyType type = FbxModelReader.PropertyType.fromString((String) reader.readValue(stream));
		if (reader.nodeType == FbxModelReader.NodeToken.Model) {
			FbxModelReader.TransformData local = reader.currentModel().localTransform;
			switch (type) {
			case Lcl_Translation:
				readValues(local, 0);
				break;
			case Lcl_Rotation:
				readValues(local, 3);
				break;
			case Lcl_Scaling:
				readValues(local, 6);
				break;
			case GeometricTranslation:
				readValues(reader.currentModel().geometricTransform, 0);
				break;
			case GeometricRotation:
				readValues(reader.currentModel().geometricTransform, 3);
				break;
			case GeometricScaling:
				readValues(reader.currentModel().geometricTransform, 6);
				break;
			case PreRotation:
				local.preRotation = reader.readVec3(stream);
				break;
			case PostRotation:
				local.postRotation = reader.readVec3(stream);
				break;
			case RotationPivot:
				local.rotationPivot = reader.readVec3(stream);
				break;
			case RotationOffset:
				local.rotationOffset = reader.readVec3(stream);
				break;
			case ScalingPivot:
				local.scalingPivot = reader.readVec3(stream);
				break;
			case ScalingOffset:
				local.scalingOffset = reader.readVec3(stream);
				break;
			default:
				break;
			}
		} else if (reader.nodeType == FbxModelReader.NodeToken.Material) {
			FbxModelReader.MaterialNode material = reader.currentMaterial();
			switch (type) {
			case AmbientColor:
				material.ambientColor = reader.readColor3(stream);
				break;
			case DiffuseColor:
				material.diffuseColor = reader.readColor3(stream);
				break;
			case SpecularColor:
				material.specularColor = reader.readColor3(stream);
				break;
			case EmissiveColor:
				material.emissiveColor = reader.readColor3(stream);
				break;
			case AmbientFactor:
				material.ambientFactor = reader.readFloatValue(stream);
				break;
			case DiffuseFactor:
				material.diffuseFactor = reader.readFloatValue(stream);
				break;
			case SpecularFactor:
				material.specularFactor = reader.readFloatValue(stream);
				break;
			case EmissiveFactor:
				material.emissiveFactor = reader.readFloatValue(stream);
				break;
			case ShininessExponent:
				material.shininess = reader.readFloatValue(stream);
				break;
			case Opacity:
				material.opacity = reader.readFloatValue(stream);
				break;
			default:
				break;
			}
		}
	}

	private final void readValues(FbxModelReader.TransformData transform, int offset) throws IOException {
		Vec3 value = reader.readVec3(stream);
		transform.values[offset] = value.x;
		transform.values[offset + 1] = value.y;
		transform.values[offset + 2] = value.z;
	}
}

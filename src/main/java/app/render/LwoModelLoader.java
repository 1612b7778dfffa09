/*
 * Builds a Model from parsed layer data. load first builds the skeleton from bone-kind mappings
 * and channel animation while the layers are still a flat list. It then nests layers under their
 * parents and registers every surface material, along with its texture maps, derived normal maps,
 * UV projections and smoothing angles. Finally it turns each root layer into a mesh tree through
 * createGeometry and shortens material names. The maps uvMappings and smoothAngles are filled in
 * load before createGeometry reads them, and a non-null jointList is what switches on skin
 * weights. strings and layers must be filled before load is called.
 */
package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.io.Stream;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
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
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Triangulation;
import com.ixledex.util.Array;

import app.render.LwoSceneData.BoneNode;
import app.render.LwoSceneData.ChannelEntry;
import app.render.LwoSceneData.ClipRef;
import app.render.LwoSceneData.DescriptorKind;
import app.render.LwoSceneData.IndexRange;
import app.render.LwoSceneData.IntPair;
import app.render.LwoSceneData.MapTarget;
import app.render.LwoSceneData.Mapping;
import app.render.LwoSceneData.PolygonIndices;
import app.render.LwoSceneData.PropertyValue;
import app.render.LwoSceneData.SurfaceAttributes;
import app.render.LwoSceneData.SurfaceDef;
import app.render.LwoSceneData.SurfaceMaterial;
import app.render.LwoSceneData.SurfaceWeights;
import app.render.LwoSceneData.TextureProjection;
import app.render.AnimationData.AnimationChannel;
import app.render.AnimationData.BoneAnimation;
import app.render.AnimationData.ChannelSet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public final class LwoModelLoader {
	/**
	 * Maps a material index to the first TextureProjection whose blendMode is 0 to 3. The index is
	 * the material count just before addMaterial. createGeometry looks it up with each geometry's
	 * material key to overwrite that geometry's UVs.
	 */
	private final HashMap uvMappings = new HashMap();
	/**
	 * Maps a material index to its material's amount; createGeometry passes it as the smooth angle
	 * of the face group for that material index.
	 */
	private final HashMap smoothAngles = new HashMap();
	private final String fileName;
	private Model model;
	private ModelReaderSettings settings;
	/**
	 * One ChannelEntry per distinct bone name, built in buildSkeleton. It stays null when there
	 * are no channels or no bone vertices, and that null turns off skinning in createGeometry.
	 */
	private Array jointList;
	/**
	 * Result of buildSkeleton; createGeometry assigns it to the model again whenever it writes
	 * skin data.
	 */
	private Skeleton skeleton;


	/**
	 * Shared string table. The end values of SurfaceWeights ranges index into it through
	 * getStringAt, so it must be set before load.
	 */
	Array strings;
	/**
	 * Flat list of layers before load; afterwards it holds only the root layers, with the other
	 * layers moved into their parents' groups.
	 */
	Array layers;
	
	
	LwoModelLoader(String fileName) {
		this.fileName = fileName;
		this.layers = new Array();
	}
	
	/**
	 * Returns the end of the first range whose start equals index, or -1 when surfEntry is null or
	 * nothing matches. It first tries the range at position index (a hit when ranges are stored in
	 * order), then scans them all. Example: with ranges (0,5),(1,2),(3,7) and index 3, there is no
	 * slot 3, so the scan returns 7; index 2 gives -1.
	 */
	private static int findMappedIndex(SurfaceWeights surfEntry, int index) {
		if (surfEntry != null) {
			if (surfEntry.entries.size() > index) {
				IndexRange range = (IndexRange) surfEntry.entries.get(index);
				if (range.start == index) {
					return range.end;
				}
			}
			Iterator iter = surfEntry.entries.iterator();
			while (iter.hasNext()) {
				IndexRange range = (IndexRange) iter.next();
				if (range.start == index) {
					return range.end;
				}
			}
		}
		return -1;
	}

	/**
	 * Builds the top mesh of a root layer and attaches its child layers recursively. It returns
	 * null when the whole tree holds no geometry, so load skips empty layers.
	 */
	private Mesh buildMesh(SurfaceDef rootSurf) throws IOException {
		Mesh mesh = createGeometry(rootSurf);
		Iterator iter = rootSurf.groups.iterator();
		while (iter.hasNext()) {
			SurfaceDef childSurf = (SurfaceDef) iter.next();
			addChildMesh(childSurf, mesh);
		}
		if (mesh.getNumGeometries() > 0 || mesh.getNumChilds() > 0) {
			return mesh;
		}
		return null;
	}

	/**
	 * Returns null without channels or when no bone mapping has any vertex (then the model takes its
	 * object's motion); otherwise it also sets the model's skeleton and animations.
	 */
	private Skeleton buildSkeleton(ChannelSet channels) throws IOException {
		if (channels == null) {
			return null;
		}
		// Looks up the animation with this loader's file name first, and falls back to the ".lwo"
		// lookup only when some bone animations exist.
		BoneAnimation animData = channels.findBoneAnimation(fileName);
		if (animData == null && !channels.boneAnims.isEmpty()) {
			animData = channels.findBoneAnimation(".lwo");
		}
		// One BoneNode per distinct vertex index used by any BONE polygon, named by the map size
		// at insertion and placed at that point's position. Example: bone polygons [4,7] and [7,9]
		// give nodes 4→"0", 7→"1", 9→"2".
		HashMap jointNodes = new HashMap<>();
		Iterator iter = layers.iterator();
		while (iter.hasNext()) {
			SurfaceDef layer = (SurfaceDef) iter.next();
			Iterator weightsIter = layer.entries.iterator();
			while (weightsIter.hasNext()) {
				Mapping weights = (Mapping) weightsIter.next();
				if (weights.kind == MapTarget.BONE) {
					Iterator indexIter = weights.indices.iterator();
					while (indexIter.hasNext()) {
						PolygonIndices poly = (PolygonIndices) indexIter.next();
						for (int i1 = 0; i1 < poly.vertices.length; i1++) {
							int vertIndex = poly.vertices[i1];
							if (!jointNodes.containsKey(vertIndex)) {
								Vec3 pos = ((Vec3Array) layer.block.head.value).get(vertIndex, new Vec3());
								jointNodes.put(vertIndex, new BoneNode(Integer.toString(jointNodes.size()), pos));
							}
						}
					}
				}
			}
		}
		if (jointNodes.isEmpty()) {
			// Without bones the object's motion, its parent's applied, moves the whole model as
			// its one animation (bone keys already carry it).
			if (animData != null && animData.result != null) {
				model.setTransforms(animData.result);
				Animation anim = new Animation();
				anim.name = ModelReaderSettings.DEFAULT_ANIM_NAME;
				anim.start = anim.loop = model.getTransforms().getStartTime();
				anim.end = model.getTransforms().getEndTime();
				model.addAnimation(anim);
				model.getAnimationContext().setAnimation(anim);
			}
			return null;
		}
		// Second pass: each BONE polygon becomes a ChannelEntry, named through the first BONE,
		// BNWT and BNUP descriptors of its mapping.
		jointList = new Array();
		iter = layers.iterator();
		while (iter.hasNext()) {
			SurfaceDef layer = (SurfaceDef) iter.next();
			Iterator weightsIter = layer.entries.iterator();
			while (weightsIter.hasNext()) {
				Mapping weights = (Mapping) weightsIter.next();
				if (weights.kind == MapTarget.BONE) {
					Iterator surfIter = weights.values.iterator();
					SurfaceWeights boneSurf = null;
					while (surfIter.hasNext()) {
						SurfaceWeights w = (SurfaceWeights) surfIter.next();
						if (w.kind == DescriptorKind.BONE) {
							boneSurf = w;
							break;
						}
					}
					surfIter = weights.values.iterator();
					SurfaceWeights weightSurf = null;
					while (surfIter.hasNext()) {
						SurfaceWeights w = (SurfaceWeights) surfIter.next();
						if (w.kind == DescriptorKind.BNWT) {
							weightSurf = w;
							break;
						}
					}
					surfIter = weights.values.iterator();
					SurfaceWeights upSurf = null;
					while (surfIter.hasNext()) {
						SurfaceWeights w = (SurfaceWeights) surfIter.next();
						if (w.kind == DescriptorKind.BNUP) {
							upSurf = w;
							break;
						}
					}
					// k is the polygon's position within the mapping, and the descriptor ranges
					// are keyed by that same position.
					for (int k = 0; k < weights.indices.size(); k++) {
						PolygonIndices poly = (PolygonIndices) weights.indices.get(k);
						String firstBoneName = getStringAt(boneSurf, k);
						String weightName = getStringAt(weightSurf, k);
						String upName = getStringAt(upSurf, k);
						// The property named by the BNWT string; createGeometry later reads its
						// value as a Float[] of per-vertex weights.
						PropertyValue weightProp = findTexture(layer, weightName);
						try {
							LwsSceneReader.parseVec3(upName);
						} catch (Exception e) {
							// Ignore invalid up vectors in BNUP surfaces.
						}
						// Names come from the shared string table, so an identical reference means the same bone.
						boolean known = false;
						Iterator it2 = jointList.iterator();
						while (it2.hasNext()) {
							if (((ChannelEntry) it2.next()).name == firstBoneName) {
								known = true;
								break;
							}
						}
						if (known) {
							continue;
						}
						// The second vertex's node is parented to the first vertex's node. The
						// exception fires when the first vertex has no node.
						BoneNode firstBone = (BoneNode) jointNodes.get(poly.vertices[0]);
						BoneNode secondBone = poly.vertices.length < 2 ? null : (BoneNode) jointNodes.get(poly.vertices[1]);
						if (secondBone != null) {
							secondBone.parent = firstBone;
							if (secondBone.parent == null) {
								throw new IOException("Unexpected error: Joint not found.");
							}
						}
						ChannelEntry chan = new ChannelEntry();
						chan.name = firstBoneName;
						// type records the entry's position in jointList; when no animation
						// channel matches by name, that position is used to pick a child channel
						// instead.
						chan.type = jointList.size();
						chan.bone = firstBone;
						chan.parent = secondBone;
						chan.property = weightProp;
						if (animData != null) {
							AnimationChannel dataChan = animData.findChannel(chan.name);
							if (dataChan == null) {
								dataChan = (AnimationChannel) animData.children.get(chan.type);
							}
							if (dataChan != null) {
								chan.envelope = dataChan;
								// Without a BNWT weight map, the weights come from the property
								// named by the animation channel's parentName.
								if (chan.property == null) {
									chan.property = findTexture(layer, dataChan.parentName);
								}
							}
						}
						jointList.add(chan);
					}
				}
			}
		}
		// The bind pose takes one joint per node, in HashMap value order. Parents are resolved in
		// a separate pass because indexOf needs every joint in place.
		JointMotion bindPose = new JointMotion("bind-pose", new Joint[jointNodes.size()]);
		int boneIndex = 0;
		iter = jointNodes.values().iterator();
		while (iter.hasNext()) {
			BoneNode boneNode = (BoneNode) iter.next();
			bindPose.joints[boneIndex] = boneNode.joint;
			boneIndex++;
		}
		iter = jointNodes.values().iterator();
		while (iter.hasNext()) {
			BoneNode boneNode = (BoneNode) iter.next();
			if (boneNode.parent != null) {
				boneNode.joint.setParent(bindPose.indexOf(boneNode.parent.joint));
			}
		}
		// The skeleton is attached before addAnimationBindPose and sorted before the channel
		// indices are computed. This way the indices reflect any reordering that sort() does.
		Skeleton skeleton = new Skeleton(bindPose);
		model.skeleton = skeleton;
		model.addAnimationBindPose();
		skeleton.sort();
		iter = jointList.iterator();
		while (iter.hasNext()) {
			ChannelEntry chan = (ChannelEntry) iter.next();
			chan.firstIndex = bindPose.indexOf(chan.bone.joint);
			if (chan.parent != null) {
				chan.secondIndex = bindPose.indexOf(chan.parent.joint);
			} else {
				chan.secondIndex = -1;
			}
		}
		int numJoints = bindPose.joints.length;
		// Example: flags 60 and fps 1 give 60. appendMotionKeys copies channel keys starting at
		// frame index fps.
		int numFrames = channels.flags - channels.fps + 1;
		if (numJoints > 0 && numFrames > 0) {
			// The motion copies the bind hierarchy and then takes keys, bone-tip offsets and two
			// alignment passes. The first pass sets rotations only on each channel's own joint,
			// and the second also sets them on its parent-index joint. A pass never overwrites a
			// rotation that is already set.
			JointMotion motion = bindPose.duplicateHierarchy(settings.getDefaultSkinAnimName());
			Joint[] joints = motion.joints;
			appendMotionKeys(joints, channels.fps);
			addBoneOffsetKeys(joints);
			Joint[] joints1 = bindPose.joints;
			Joint[] joints2 = motion.joints;
			alignJointRotations(joints1, joints2, false);
			alignJointRotations(joints1, joints2, true);
			// The animation range comes from the sorted key times. Example: times {0,1,2,4} give
			// start 0, end 4 and loopDuration 4-2=2. A single key gives loopDuration 0.
			TreeSet<Float> keyTimes = new TreeSet<>();
			motion.listKeyTimes(keyTimes);
			float[] timeArray = MathFunc.timeSetToArray(keyTimes);
			float startTime = timeArray[0];
			float endTime = timeArray[timeArray.length - 1];
			float lastKeyTime = timeArray.length > 1? timeArray[timeArray.length - 2] : startTime;
			Animation anim = new Animation();
			anim.start = startTime;
			anim.end = endTime;
			anim.loop = anim.start;
			anim.loopDuration = endTime - lastKeyTime;
			model.addAnimation(anim, motion);
		}
		// Conversion to relative space happens only after all keys and alignment, which work on
		// absolute positions.
		skeleton.getBindPose().absoluteToRelative();
		for (int i2 = 0; i2 < skeleton.getNumMotions(); i2++) {
			skeleton.getMotion(i2).absoluteToRelative();
		}
		skeleton.makeBindPoseMatrices();
		// With more than one animation, index 1 is chosen, so the first animation added is
		// skipped.
		int numAnim = model.getNumAnimations();
		if (numAnim > 0) {
			int animIndex = numAnim > 1 ? 1 : 0;
			Animation anim = model.getAnimation(animIndex);
			model.getAnimationContext().setAnimation(anim);
		}
		return skeleton;
	}
	
	/**
	 * Linear search of the block's children by exact name; a null name or no match returns null.
	 */
	private static PropertyValue findTexture(SurfaceDef surfDef, String name) {
		if (name != null) {
			Iterator iter = surfDef.block.children.iterator();
			while (iter.hasNext()) {
				PropertyValue prop = (PropertyValue) iter.next();
				if (prop.name.equals(name)) {
					return prop;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same as buildMesh, except the result is attached to parentMesh. Child subtrees with no
	 * geometry are dropped.
	 */
	private void addChildMesh(SurfaceDef surfDef, Mesh parentMesh) throws IOException {
		Mesh mesh = createGeometry(surfDef);
		Iterator iter = surfDef.groups.iterator();
		while (iter.hasNext()) {
			SurfaceDef childSurf = (SurfaceDef) iter.next();
			addChildMesh(childSurf, mesh);
		}
		if (mesh.getNumGeometries() > 0 || mesh.getNumChilds() > 0) {
			parentMesh.addChild(mesh);
		}
	}
	
	/**
	 * For each channel with a parent index whose parent joint has no keys yet, gives the parent
	 * one key per key of the joint. The copy keeps the key's time and other values but sets its
	 * position to the key's transform applied to (0,0,-envelope.weight), so weight 2 maps
	 * (0,0,-2). Once the parent has keys, later channels sharing that parent skip it.
	 */
	private void addBoneOffsetKeys(Joint[] jointList) {
		Iterator iter = this.jointList.iterator();
		while (iter.hasNext()) {
			ChannelEntry chan = (ChannelEntry) iter.next();
			float boneLength = -chan.envelope.weight;
			int firstIndex = chan.getFirstIndex();
			int secondIndex = chan.getSecondIndex();
			if (secondIndex >= 0) {
				Vec3 offset = new Vec3();
				Joint joint = jointList[firstIndex];
				Joint parent = jointList[secondIndex];
				int numKeys = joint.keys.size();
				if (parent.keys.size() == 0) {
					for (int i = 0; i < numKeys; i++) {
						KeyData jointKey = joint.keys.getIndex(i);
						offset.set(0.0F, 0.0F, boneLength);
						Transform parentTransform = (Transform) jointKey.value;
						parentTransform.multiply(offset, offset);
						KeyData key = jointKey.clone();
						Transform transform = (Transform) key.value;
						transform.setPosition(offset);
						parent.keys.insert(key);
					}
				}
			}
		}
	}
	
	/**
	 * For each channel with a parent index, tmp1 is the Z axis rotated by the joint's first motion
	 * key, and tmp3 is the unit direction from the parent's bind position to the joint's. The
	 * rotation that turns tmp1 onto tmp3 (axis = their cross product, oriented angle) is
	 * premultiplied onto the motion rotation. The result becomes the bind rotation only where the
	 * bind transform has none.
	 */
	private void alignJointRotations(Joint[] bindPose, Joint[] motion, boolean includeChildren) {
		Vec3 tmp1 = new Vec3();
		Vec3 tmp3 = new Vec3();
		Vec3 tmp2 = new Vec3();
		Quat tmpQ1 = new Quat();
		Quat tmpQ2 = new Quat();
		Vec3 startPosition = new Vec3();
		Vec3 endPosition = new Vec3();
		Iterator iter = this.jointList.iterator();
		while (iter.hasNext()) {
			ChannelEntry chan = (ChannelEntry) iter.next();
			int firstIndex = chan.getFirstIndex();
			int secondIndex = chan.getSecondIndex();
			Transform motionTransform = (Transform) motion[firstIndex].keys.getValueAt(0);
			Transform bindTransform = (Transform) bindPose[firstIndex].keys.getValueAt(0);
			bindTransform.getPosition(startPosition);
			motionTransform.rotate(tmp1, Vec3.axisZ);
			if (secondIndex >= 0) {
				Transform secondTransform = (Transform) bindPose[secondIndex].keys.getValueAt(0);
				secondTransform.getPosition(endPosition);
				tmp3.subtract(endPosition, startPosition);
				tmp3.multiply(-1.0F);
				tmp3.normalize();
				tmp2.cross(tmp1, tmp3);
				float angle = tmp1.angleOriented(tmp3, tmp2);
				motionTransform.getRotation(tmpQ2);
				// At a zero angle the cross product can be zero, so the motion rotation is used
				// unchanged rather than building an axis-angle from it.
				if (angle != 0.0F) {
					tmpQ1.setAxisAngle(tmp2, angle);
					tmpQ1.multiply(tmpQ1, tmpQ2);
				} else {
					tmpQ1.set(tmpQ2);
				}
				if (!bindTransform.hasRotation()) {
					bindTransform.setRotation(tmpQ1);
					bindPose[firstIndex].keys.setValueAt(0, bindTransform);
				}
				if (includeChildren && secondIndex >= 0) {
					Transform childTransform = (Transform) bindPose[secondIndex].keys.getValueAt(0);
					if (!childTransform.hasRotation()) {
						childTransform.setRotation(tmpQ1);
						bindPose[secondIndex].keys.setValueAt(0, childTransform);
					}
				}
			}
		}
	}
	
	/**
	 * Each skin joint takes cloned keys from the channel whose first index matches it, for frames
	 * firstFrame up to the channel's result size. Example: size 10 and firstFrame 1 copy frames 1
	 * to 9. Joints with no channel get no keys.
	 */
	private void appendMotionKeys(Joint[] skinJoints, int firstFrame) {
		for (int jointIndex = 0; jointIndex < skinJoints.length; jointIndex++) {
			Joint joint = skinJoints[jointIndex];
			ChannelEntry chan = null;
			Iterator iter = this.jointList.iterator();
			while (iter.hasNext()) {
				ChannelEntry entry = (ChannelEntry) iter.next();
				if (entry.getFirstIndex() == jointIndex) {
					chan = entry;
					break;
				}
			}
			if (chan != null) {
				AnimationChannel data = chan.envelope;
				int numFrames = data.result.size();
				for (int frameIndex = firstFrame; frameIndex < numFrames; frameIndex++) {
					KeyData key = data.result.getIndex(frameIndex);
					joint.keys.insert(key.clone());
				}
			}
		}
	}
	
	/**
	 * Builds one mesh for a layer. Each FACE or PTCH mapping becomes vertex data (positions, up to
	 * two UV sets, colors, optional skin) plus triangulated faces grouped by material index. The
	 * faces fill the mesh, and some geometries then get their UVs replaced by a projection.
	 */
	private Mesh createGeometry(SurfaceDef surface) throws IOException {
		Mesh mesh = new Mesh();
		mesh.name = surface.name;
		if (mesh.name == null || mesh.name.length() == 0) {
			// An empty name becomes "object" followed by a random double in [0,100).
			mesh.name = "object" + Math.random() * 100.0D;
		}
		// The layer is hidden when the low bit of layerIndex is set.
		if ((surface.layerIndex & 0x1) != 0) {
			mesh.setVisible(false);
		}
		Iterator iterEntries = surface.entries.iterator();

		// Loop through mapping entries
		while (iterEntries.hasNext()) {
			Mapping entry = (Mapping) iterEntries.next();
			if (entry.kind != MapTarget.FACE && entry.kind != MapTarget.PTCH) {
				continue;
			}

			// The first SURF and SMGP descriptors map each polygon to a material name and a
			// smoothing group.
			Iterator iter;
			SurfaceWeights surfTag = null;
			SurfaceWeights smgpTag = null;

			iter = entry.values.iterator();
			while (iter.hasNext()) {
				SurfaceWeights entryExtra = (SurfaceWeights) iter.next();
				if (entryExtra.kind == DescriptorKind.SURF && surfTag == null) {
					surfTag = entryExtra;
				} else if (entryExtra.kind == DescriptorKind.SMGP && smgpTag == null) {
					smgpTag = entryExtra;
				}
			}

			if (surface.block == null || surface.block.head == null) {
				throw new IOException("PNTS chunk not found.");
			}

			VertexData vertexData = new VertexData();
			vertexData.positions = (Vec3Array) surface.block.head.value;
			int numTextures;
			HashMap[] texCoordArray;
			int[] texCoordNumElements;
			int vertexIndex;
			// Per-polygon UV overrides are keyed by (polygon, vertex) and point into a new array.
			// If a per-vertex set of the same name exists, it fills the front of that array, and a
			// missing override falls back to the vertex index (mode 3). Otherwise the array holds
			// only the overrides, and a missing one falls back to 0 (mode 2). Example: 8 vertex
			// UVs and 3 overrides give 11 entries, with the overrides at 8 to 10.
			if (surface.polygonTag != null && !surface.polygonTag.polygons.isEmpty()) {
				numTextures = surface.polygonTag.polygons.size();
				texCoordArray = new HashMap[numTextures];
				texCoordNumElements = new int[numTextures];
				vertexIndex = 0;
				iter = surface.polygonTag.polygons.iterator();

				while (iter.hasNext()) {
					SurfaceAttributes texEntry = (SurfaceAttributes) iter.next();
					PropertyValue texProp = surface.block.findProperty(texEntry.name);
					int index;
					if (texProp != null) {
						texCoordNumElements[vertexIndex] = 3;
						index = ((Vec2Array) texProp.value).length;
					} else {
						texCoordNumElements[vertexIndex] = 2;
						index = 0;
					}

					int numElements = index + texEntry.values.size();
					Vec2Array tcn = new Vec2Array(numElements);
					if (texProp != null) {
						tcn.setElements((Vec2Array) texProp.value, 0, 0);
					}
					HashMap texCoord = texCoordArray[vertexIndex] = new HashMap();
					Iterator iterValues = texEntry.values.entrySet().iterator();

					while (iterValues.hasNext()) {
						Map.Entry entry1 = (Map.Entry) iterValues.next();
						IntPair key = (IntPair) entry1.getKey();
						Vec2 value = (Vec2) entry1.getValue();
						tcn.set(index, value);
						texCoord.put(key, new Integer(index++));
					}

					if (vertexIndex == 0) {
						vertexData.texCoords = tcn;
					} else if (vertexIndex == 1) {
						vertexData.texCoords2 = tcn;
					}
					vertexIndex++;
				}
			} else {
				// Without overrides, every per-vertex UV set is used directly with the vertex
				// index (mode 1), so texCoordArray is never read.
				numTextures = surface.block.properties.size();
				texCoordNumElements = new int[numTextures];
				vertexIndex = 0;
				iter = surface.block.properties.iterator();

				while (iter.hasNext()) {
					PropertyValue prop = (PropertyValue)iter.next();
					texCoordNumElements[vertexIndex] = 1;
					if (vertexIndex == 0) {
						vertexData.texCoords = (Vec2Array)prop.value;
					} else if (vertexIndex == 1) {
						vertexData.texCoords2 = (Vec2Array)prop.value;
					}
					vertexIndex++;
				}
				texCoordArray = null;
			}
			HashMap colorMap;
			int colorMapType;
			// Colors follow the same scheme with 4 bytes per color: 3 means per-vertex colors plus
			// overrides, 2 means overrides only, 1 means per-vertex colors, and 0 means no colors.
			if (surface.polygonTag != null && surface.polygonTag.surface != null) {
				SurfaceAttributes colorEntry = surface.polygonTag.surface;
				PropertyValue colorProp = surface.block.tail;
				int colorCounter;
				if (colorProp != null) {
					colorCounter = ((VecByteArray)colorProp.value).length;
					colorMapType = 3;
				} else {
					colorMapType = 2;
					colorCounter = 0;
				}

				int index = colorEntry.values.size();
				VecByteArray cpa = new VecByteArray(4, colorCounter + index);
				if (colorProp != null) {
					cpa.setElements((VecByteArray)colorProp.value, 0, 0);
				}

				colorMap = new HashMap();
				byte[] ncolor = new byte[4];
				Iterator iterValues = colorEntry.values.entrySet().iterator();

				while (iterValues.hasNext()) {
					Map.Entry entry1 = (Map.Entry)iterValues.next();
					IntPair key = (IntPair)entry1.getKey();
					Color4 value = (Color4)entry1.getValue();
					value.get(ncolor);
					cpa.set(colorCounter, ncolor);
					colorMap.put(key, new Integer(colorCounter++));
				}

				vertexData.colors = cpa;
			} else if (surface.block.tail != null) {
				vertexData.colors = (VecByteArray)surface.block.tail.value;
				colorMapType = 1;
				colorMap = null;
			} else {
				colorMapType = 0;
				colorMap = null;
			}

			boolean animWeights = this.jointList != null;
			int numVertices = vertexData.positions.length;
			// One key object is reused and reset before every map lookup.
			IntPair key = new IntPair(0, 0);
			GeometryIndexed.FaceStorage fg = new GeometryIndexed.FaceStorage();

			int groupIndex;
			for (groupIndex = 0; groupIndex < entry.indices.size(); groupIndex++) {
				PolygonIndices poly = (PolygonIndices)entry.indices.get(groupIndex);
				// count holds the material index (-1 when unnamed or unmatched) and flags the
				// smoothing group, which defaults to 1. Faces are stored per material index.
				poly.count = this.findMaterialIndex(surfTag, groupIndex);
				int smoothingGroup = findMappedIndex(smgpTag, groupIndex);
				if (smoothingGroup == -1) {
					smoothingGroup = 1;
				}
				poly.flags = smoothingGroup;
				// Polygons with fewer than three vertices, such as two-point bone chains, produce
				// no faces.
				if (poly.vertices.length >= 3) {
					Array group = fg.getStorage(poly.count);
					Float angle = (Float)this.smoothAngles.get(new Integer(poly.count));
					if (angle != null) {
						fg.setSmoothAngle(poly.count, angle);
					}

					GeometryIndexed.VertexIndexed[] fvi = new GeometryIndexed.VertexIndexed[poly.vertices.length];
					int[] texCoordIndices = new int[]{-1, -1};
					for (vertexIndex = 0; vertexIndex < poly.vertices.length; vertexIndex++) {
						int vertIndex = poly.vertices[vertexIndex];
						int t;
						for (t = 0; t < MathFunc.min(2, numTextures); t++) {
							if (texCoordNumElements[t] == 1) {
								texCoordIndices[t] = vertIndex;
							} else if (texCoordNumElements[t] == 2) {
								key.setValues(groupIndex, vertIndex);
								Integer keyValue = (Integer)texCoordArray[t].get(key);
								texCoordIndices[t] = keyValue == null ? 0 : keyValue;
							} else if (texCoordNumElements[t] == 3) {
								key.setValues(groupIndex, vertIndex);
								Integer keyValue = (Integer)texCoordArray[t].get(key);
								texCoordIndices[t] = keyValue == null ? vertIndex : keyValue;
							} else {
								texCoordIndices[t] = -1;
							}
						}

						int colorIndex;
						if (colorMapType == 1) {
							colorIndex = vertIndex;
						} else if (colorMapType == 2) {
							key.setValues(groupIndex, vertIndex);
							Integer keyValue = (Integer)colorMap.get(key);
							colorIndex = keyValue == null ? 0 : keyValue;
						} else if (colorMapType == 3) {
							key.setValues(groupIndex, vertIndex);
							Integer keyValue = (Integer)colorMap.get(key);
							colorIndex = keyValue == null ? vertIndex : keyValue;
						} else {
							colorIndex = -1;
						}

						if (animWeights) {
							t = vertIndex;
						} else {
							t = -1;
						}

						// fvi is filled back to front, which reverses the file's vertex order. The
						// last argument is the skin index: the vertex itself when skinning,
						// otherwise -1.
						fvi[fvi.length - 1 - vertexIndex] = new GeometryIndexed.VertexIndexed(vertIndex, texCoordIndices[0], texCoordIndices[1], -1, colorIndex, t);
					}

					// Each triangle is tagged with its polygon's smoothing group and added to its
					// material's group.
					for (GeometryIndexed.FaceIndexed fac : Triangulation.triangulate(fvi, vertexData.positions)) {
						fg.addSmoothGroup(fac, poly.flags);
						group.add(fac);
					}
				}
			}

			// Default lighting is resolved to SmoothAngle, so the per-material smooth angles take
			// effect.
			LightingMode lightingMode = settings.lighting;
			if (lightingMode == LightingMode.Default) {
				lightingMode = LightingMode.SmoothAngle;
			}

			GeometryIndexed geom = new GeometryIndexed(lightingMode, true);
			geom.setFaces(fg);
			if (animWeights) {
				// For each vertex, the first loop counts the channels with a non-null weight
				// there, and the second loop fills that many bind-pose joint ids and weights.
				// Example: weights 0.7 and null on two channels give one influence. Vertices with
				// no weights get no SkinVertex.
				SkinData skinData = new SkinData(numVertices);

				int vertexCount;
				int jointIndex;
				for (vertexCount = 0; vertexCount < numVertices; vertexCount++) {
					jointIndex = 0;
					Iterator iter1 = this.jointList.iterator();

					while (iter1.hasNext()) {
						ChannelEntry chan = (ChannelEntry)iter1.next();
						if (chan.property != null && ((Float[])chan.property.value)[vertexCount] != null) {
							jointIndex++;
						}
					}

					if (jointIndex != 0) {
						SkinVertex sv = new SkinVertex(jointIndex);
						jointIndex = 0;
						iter1 = this.jointList.iterator();

						while (iter1.hasNext()) {
							ChannelEntry chan = (ChannelEntry)iter1.next();
							if (chan.property != null) {
								Float fw = ((Float[])chan.property.value)[vertexCount];
								if (fw != null) {
									sv.ids[jointIndex] = chan.getFirstIndex();
									sv.weights[jointIndex] = fw;
									jointIndex++;
								}
							}
						}

						sv.weld();
						skinData.skinVertices.set(vertexCount, sv);
					}
				}

				vertexData.skin = skinData;
				this.model.skeleton = this.skeleton;
			}

			geom.fillGeometry(mesh, vertexData);
			iter = mesh.getGeometries().iterator();

			// Geometries whose material key has a projection get new UVs computed from their own
			// positions. Any blendMode other than 0 or 1 leaves the UVs as they are.
			while (iter.hasNext()) {
				GeometryData geo = (GeometryData)iter.next();
				TextureProjection project = (TextureProjection)this.uvMappings.get(geo.getMaterialKey());
				if (project != null) {
					VertexData geoVertices = geo.getVertices();
					Vec3Array vertices = geoVertices.positions;
					Vec2Array texCoords = new Vec2Array(vertices.length);
					Vec3 vec = new Vec3();
					Vec3 correctUV = new Vec3();
					Vec2 uv = new Vec2();
					switch (project.blendMode) {
						case 0: {
							Vec3 relAxis = project.getAxis();
							Vec3 projectAxis;
							switch (project.axis) {
								case 0:
									projectAxis = Vec3.axisZ;
									break;
								case 1:
									projectAxis = Vec3.axisZ;
									break;
								case 2:
									projectAxis = Vec3.axisY;
									break;
								default:
									projectAxis = null;
									break;
							}

							// Both coordinates are normalized over the bounding box's projections
							// and then scaled. Example: with relAxis X and the box spanning x 0 to
							// 4, x=1 gives u = scaleX*0.25.
							Vec3 vec1 = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
							Vec3 vec11 = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

							for (vertexIndex = 0; vertexIndex < vertices.length; vertexIndex++) {
								vertices.get(vertexIndex, vec);
								vec1.min(vec1, vec);
								vec11.max(vec11, vec);
							}

							float minLong = vec1.dot(relAxis);
							float maxLong = vec11.dot(relAxis);
							float minLat = vec1.dot(projectAxis);
							float maxLat = vec11.dot(projectAxis);

							for (vertexIndex = 0; vertexIndex < vertices.length; vertexIndex++) {
								vertices.get(vertexIndex, vec);
								float longitude = vec.dot(relAxis);
								float latitude = vec.dot(projectAxis);
								uv.set(project.scaleX * ((longitude - minLong) / (maxLong - minLong)), project.scaleY * ((latitude - minLat) / (maxLat - minLat)));
								texCoords.set(vertexIndex, uv);
							}

							geoVertices.texCoords = texCoords;
							break;
						}
						case 1: {
							Vec3 axis1;
							switch (project.axis) {
								case 0:
									axis1 = Vec3.axisX;
									break;
								case 1:
									axis1 = Vec3.axisY;
									break;
								case 2:
									axis1 = Vec3.axisZ;
									break;
								default:
									axis1 = null;
									break;
							}

							// Cylindrical mapping: v is the position along axis1, normalized over
							// the box. u is the oriented angle from getAxis to the vertex's part
							// perpendicular to axis1, divided by 2π, with negative values wrapped
							// by adding 1; for example -π/2 gives 0.75.
							Vec3 vec1 = project.getAxis();
							Vec3 maxVec = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
							Vec3 maxVec2 = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

							for (vertexIndex = 0; vertexIndex < vertices.length; vertexIndex++) {
								vertices.get(vertexIndex, vec);
								maxVec.min(maxVec, vec);
								maxVec2.max(maxVec2, vec);
							}

							float minLong = maxVec.dot(axis1);
							float maxLong = maxVec2.dot(axis1);

							for (vertexIndex = 0; vertexIndex < vertices.length; vertexIndex++) {
								vertices.get(vertexIndex, vec);
								float pos = vec.dot(axis1);
								correctUV.multiply(axis1, pos);
								correctUV.subtract(vec, correctUV);
								float x = vec1.angleOriented(correctUV, axis1) / 6.2831855F;
								if (x < 0.0F) {
									++x;
								}

								uv.set(project.scaleX * x, project.scaleY * ((pos - minLong) / (maxLong - minLong)));
								texCoords.set(vertexIndex, uv);
							}

							geoVertices.texCoords = texCoords;
							break;
						}
						default:
							break;
					}
				}
			}
		}
		return mesh;
	}
	
	/**
	 * Looks up the string table entry for polygon index, or returns null when that polygon has no
	 * range.
	 */
	private String getStringAt(SurfaceWeights entry, int index) {
		int mappedIndex = findMappedIndex(entry, index);
		return mappedIndex == -1 ? null : (String)this.strings.get(mappedIndex);
	}
	
	/**
	 * Returns the first material whose name equals the polygon's surface name, or -1. This works
	 * because load shortens names only after the meshes are built.
	 */
	private int findMaterialIndex(SurfaceWeights surfEntry, int index) {
		String surfaceName = getStringAt(surfEntry, index);
		if (surfaceName != null) {
			for (int materialIndex = 0; materialIndex < this.model.getNumMaterials(); materialIndex++) {
				if (this.model.getMaterial(materialIndex).getName().equals(surfaceName)) {
					return materialIndex;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Steps run in order: skeleton from the flat layers, layer nesting, material registration,
	 * mesh building, then name trimming. Materials must exist before createGeometry matches
	 * surface names against them.
	 */
	public final void load(ChannelSet channels, Model model, ModelReaderSettings readerSettings) throws IOException {
		this.model = model;
		this.settings = readerSettings;
		this.skeleton = buildSkeleton(channels);
		Array rootLayers = this.layers;
		// Removals go to this copy, so the iteration over rootLayers is not disturbed.
		Array remaining = this.layers.clone();
		Iterator iter = rootLayers.iterator();

		// Attach each layer to its parent layer; layers without a parent stay at the root
		while (iter.hasNext()) {
			SurfaceDef node = (SurfaceDef) iter.next();
			// A layer's parent is the first other layer whose imageIndex equals its ordinal. An
			// ordinal with no match is reset to -1, so the layer stays at the root.
			if (node.ordinal == -1) {
				continue;
			}
			Iterator iter2 = rootLayers.iterator();
			SurfaceDef parent = null;
			while (iter2.hasNext()) {
				SurfaceDef candidate = (SurfaceDef) iter2.next();
				if (node != candidate && node.ordinal == candidate.imageIndex) {
					parent = candidate;
					break;
				}
			}
			if (parent == null) {
				node.ordinal = -1;
				continue;
			}
			parent.groups.add(node);
			remaining.remove(node);
		}
		// The remaining roots, still in their original order, become the new layers list.
		Array array1 = new Array(remaining.size());
		iter = remaining.iterator();
		while (iter.hasNext()) {
			SurfaceDef node = (SurfaceDef)iter.next();
			array1.add(node);
		}
		this.layers = array1;
		rootLayers.clear();
		remaining.clear();
		iter = this.layers.iterator();
		while (iter.hasNext()) {
			SurfaceDef node = (SurfaceDef)iter.next();
			Iterator iter1 = node.subEntries.iterator();

			while (iter1.hasNext()) {
				SurfaceMaterial material = (SurfaceMaterial)iter1.next();
				// Every material's texture channels go into the map list of its default surface.
				MaterialStandard mat = material.material;
				MapList mapList = mat.getSurfaceDefault().getMapList();
				TextureProjection project = null;
				Iterator iter2 = material.channels.iterator();

				while (iter2.hasNext()) {
					TextureProjection mapping = (TextureProjection)iter2.next();
					Iterator iter3 = node.extras.iterator();
					ClipRef imageMap = null;

					// The first clip with a matching index decides; it is used only if it has a path
					while (iter3.hasNext()) {
						ClipRef imageMapThis = (ClipRef)iter3.next();
						if (imageMapThis.index == mapping.index) {
							if (imageMapThis.path != null) {
								imageMap = imageMapThis;
							}
							break;
						}
					}

					if (imageMap != null) {
						com.ixledex.material.Map map = mapping.map;
						map.setTexture(model.assets, readerSettings.textureName(imageMap.path));
						mapList.put(map);
						// A height map without a normal map gets a derived one. If the path looks
						// like "rock_h.tga", a clip with path "rock_n.tga" is used; otherwise the
						// height texture's name with "#DOT3#" appended is used.
						if (map.type == MapType.Height && mapList.get(MapType.Normal) == null) {
							String path = imageMap.path;
							Stream stream = new Stream(path);
							String extension = stream.getExtension();
							ClipRef nmapImageMap = null;
							if (extension.length() > 0) {
								String mapName = path.substring(0, path.length() - extension.length() - 1);
								if (mapName.endsWith("_h")) {
									String norFilePathSuffix = String.valueOf(mapName.substring(0, mapName.length() - 2)) + "_n." + extension;
									iter3 = node.extras.iterator();

									while (iter3.hasNext()) {
										ClipRef imageMap1 = (ClipRef)iter3.next();
										if (imageMap1.path != null && imageMap1.path.equals(norFilePathSuffix)) {
											nmapImageMap = imageMap1;
											break;
										}
									}
								}
							}

							com.ixledex.material.Map normalMap = map.clone();
							normalMap.type = MapType.Normal;
							if (nmapImageMap != null) {
								normalMap.setTexture(model.assets, readerSettings.textureName(nmapImageMap.path));
							} else {
								normalMap.setTexture(model.assets, readerSettings.textureName(String.valueOf(map.getTextureName()) + "#DOT3#"));
							}

							mapList.put(normalMap);
						}

						// The first projection with an image and a blendMode from 0 to 3 is kept;
						// createGeometry applies only modes 0 and 1.
						if (project == null && mapping.blendMode >= 0 && mapping.blendMode <= 3) {
							project = mapping;
						}
					}
				}

				if (project != null) {
					this.uvMappings.put(new Integer(model.getNumMaterials()), project);
				}
				// A smoothing angle is recorded for every material, under the same index scheme as
				// uvMappings.
				this.smoothAngles.put(new Integer(model.getNumMaterials()), material.amount);
				model.addMaterial(mat);
			}
		}

		SurfaceDef layer;
		int i;
		Mesh mesh;
		MaterialStandard mat;
		// Only root layers are built here; nested layers are built through each root's groups.
		iter = layers.iterator();
		while (iter.hasNext()) {
			layer = (SurfaceDef) iter.next();
			mesh = this.buildMesh(layer);
			if (mesh != null) {
				model.getMeshes().add(mesh);
			}
		}
		// Example: "surfaces/metal" becomes "metal". A name whose only slash is at position 0 is
		// kept whole.
		for (i = 0; i < model.getNumMaterials(); i++) {
			mat = model.getMaterial(i);
			int slash = mat.getName().lastIndexOf("/");
			if (slash > 0) {
				mat.setName(mat.getName().substring(slash + 1));
			}
		}
	}
}

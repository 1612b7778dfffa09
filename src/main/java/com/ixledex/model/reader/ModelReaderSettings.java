package com.ixledex.model.reader;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ReaderSettings;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import app.render.OctreeSplitter;

import java.util.Arrays;
import java.util.Objects;

/**
 * Read options for a model, plus postProcess, which applies them to the loaded model.
 */
public class ModelReaderSettings extends ReaderSettings {
	public static final String DEFAULT_ANIM_NAME = "anim";

	public boolean animated;
	public Stream animationStream;
	public Stream[] animationAdditional;

	/** split the joint motion at {@link #animationSplitIndex} into multiple animations. The split is applied to all joints
	 * of that motion. */
	public AnimationSplitInfo[] animationSplit;

	/** is the index where to apply animationSplit */
	public int animationSplitIndex;

	public IExtraAsset extraAsset;

	public ModelReaderSettings lod1, lod2, lod3;

	public Stream textureStream;

	public boolean character;

	public String qualityName;

	public String skinName;

	public Stream weaponStream;

	public float heightmapHeight;
	public float heightmapGridWidth, heightmapGridDepth;

	public int heightmapOctreeMaxFaces;

	public LightingMode lighting;
	public float lightingSmoothAngle;

	/** bounding volume flags precomputed for every geometry piece in the model. if 0 no bounding volume will be
	 * generated */
	public int boundingVolumeGenerated;

	public Optimizer optimizer;

	public boolean spacePartitioning;
	/** when space partitioning is performed without an optimizer, meshes are merged per material first */
	public boolean octreeOptimizeMesh;
	public int octreeMaxSubdivisions;
	public int octreeMaxFaces;
	public float octreeMinVolume;

	/** if true add texture path to texture finder */
	public boolean addPathInTextureFinder;
	/** a prefix prepended to texture names */
	public String prependTexturePath;
	/** if false all texture path is stripped, leaving only the file name */
	public boolean keepTextureRelPath;

	public final Options options;

	public ModelReaderSettings () {
		super(null);
		animated = false;
		character = false;

		heightmapHeight = 0f;
		heightmapGridWidth = 0f;
		heightmapGridDepth = 0f;
		heightmapOctreeMaxFaces = -1;

		lighting = LightingMode.None;
		lightingSmoothAngle = 0f;

		boundingVolumeGenerated = VolumeType.BOX.volumeOptions;

		spacePartitioning = false;
		octreeOptimizeMesh = true;
		// -1 leaves an octree limit unset; with all three unset, postProcess does not subdivide.
		octreeMaxSubdivisions = -1;
		octreeMaxFaces = -1;
		octreeMinVolume = -1f;

		addPathInTextureFinder = true;
		options = new Options();
	}

	/**
	 * Sets a black diffuse colour to white only for materials that have a diffuse map, across all
	 * child models.
	 */
	private static final void whitenBlackDiffuse (Model model) {
		for (int i = 0; i < model.getNumMaterials(); ++i) {
			final SurfaceStandard surface = model.getMaterial(i).getSurfaceDefault();

			if (surface.diffuse.isBlack() && surface.getMapList().get(Map.MapType.Diffuse) != null)
				surface.diffuse.setWhite();
		}

		for (Model m : model.getChilds())
			whitenBlackDiffuse(m);
	}

	/**
	 * Only skinned, morph-target and morphing geometry gets precomputed volumes; child meshes are
	 * handled recursively.
	 */
	private static void precomputeMeshBv (Skeleton skeleton, Mesh mesh, int vol) {
		for (GeometryData geo : mesh.getGeometries()) {
			final VertexData vdata = geo.getVertices();
			if (vdata.hasSkinning())
				vdata.skin.precomputeBoundingVolumes(vol, skeleton, geo);

			if (vdata.hasMorphTargets())
				vdata.morphTargets.precomputeBoundingVolumes(vol, geo);

			if (vdata.hasMorphing())
				vdata.morph.precomputeBoundingVolumes(vol, geo);
		}

		for (Mesh m : mesh.getChilds())
			precomputeMeshBv(skeleton, m, vol);
	}

	/** {@link #materialName(String, boolean, boolean)} */
	public static final String materialName (String str) {
		// Keeps path and extension; only trims and unquotes.
		return materialName(str, false, false);
	}

	/** trim the string and remove leading/trailing quote, optionally the path and the extension */
	public static final String materialName (String str, boolean path, boolean ext) {
		// With path and ext, ' "dir\sub/tex.png" ' gives "tex". Both separators are checked, so
		// mixed paths keep only the last segment. Trimming is redone after each cut.
		String valid = str.trim();

		if (valid.startsWith("\""))
			valid = valid.substring(1).trim();

		if (valid.endsWith("\""))
			valid = valid.substring(0, valid.length() - 1).trim();

		if (path) {
			int i = valid.lastIndexOf("/");

			if (i != -1)
				valid = valid.substring(i + 1).trim();

			i = valid.lastIndexOf("\\");

			if (i != -1)
				valid = valid.substring(i + 1).trim();
		}

		if (ext) {
			final int i = valid.lastIndexOf(".");

			if (i != -1)
				valid = valid.substring(0, i).trim();
		}

		return valid;
	}

	/** @param bv is the BoundingVolume (flag) to compute, where is possible */
	public static void precomputeBv (Model model, int bv) {
		final Skeleton skeleton = model.skeleton;

		// Covers every LOD level, then every child model.
		for (int i = 0; i < model.getNumLodLevels(); ++i) {
			for (Mesh mesh : model.getMeshes(i))
				precomputeMeshBv(skeleton, mesh, bv);
		}

		for (Model child : model.getChilds())
			precomputeBv(child, bv);
	}

	/** Split motion/animation */
	public static void split (Model model, AnimationSplitInfo[] split, int splitIndex) {
		Skeleton skeleton = model.skeleton;

		// joint motion animation split
		// skeleton may be null
		if (skeleton != null && skeleton.getNumMotions() > splitIndex) {
			JointMotion joints = skeleton.getMotion(splitIndex);

			// joint motion duplicate/split by keyframes.
			// joint keyframes time range are assigned to animation time frame.
			// remove default animations
			Array<Animation> anims = Utils.removeAnimations(model, joints);

			// If no animation is bound to the motion, nothing is split. The first removed
			// animation only supplies the speed.
			if (!anims.isEmpty()) {
				// maintain default animation
				Animation defAnim = anims.get(0);

				// remove old animation
				model.removeAnimation(defAnim);

				// generate animation by motions.
				for (AnimationSplitInfo info : split) {
					final boolean useIndex = info.useIndex();
					JointMotion dupe = joints.duplicateHierarchy(info.animationName);

					Joint referenceJoint = null;

					// extract sub-range key-frame from motion joints and assign to duplicated joints.
					// the start/end values are extracted from the joint with longest keys
					for (int i = 0; i < dupe.joints.length; i++) {
						Joint jointFrom = joints.joints[i];
						Joint jointTo = dupe.joints[i];

						KeyFrame keys = useIndex ? jointFrom.keys.subRange(info.startIndex, info.endIndex)
							: jointFrom.keys.subRange(info.startTime, info.endTime);

						jointTo.keys.set(keys);

						// Strict < keeps the first joint among those with the most keys. Its key
						// times turn the indices into times.
						if (referenceJoint == null || referenceJoint.keys.size() < jointFrom.keys.size()) {
							referenceJoint = jointFrom;
						}
					}

					// extract reference time for offsetting animation time-frame start
					float start = info.startTime, end = info.endTime;

					if (useIndex) {
						start = referenceJoint.keys.getTimeAt(info.startIndex);
						end = referenceJoint.keys.getTimeAt(info.endIndex);
					}

					// offset keyframes
					for (Joint joint : dupe.joints) {
						// Shifts keys so each split starts at 0. With start 2.0 and end 3.5, keys
						// begin at 0 and anim.end is 1.5.
						joint.keys.offsetTime(-start);
					}

					Animation anim = new Animation();

					anim.start = 0f;
					anim.end = (end - start);
					anim.speed = defAnim.speed;

					// loop from index
					if (useIndex) {
						// The loop point must lie in [start, end); otherwise loop equals end,
						// meaning no loop. Time mode with start 2, end 5 and loop 3 gives loop 1
						// and end 3. The constructor default, loop = end, falls outside.
						if (info.loopIndex >= info.startIndex && info.loopIndex < info.endIndex) {
							// loop from
							anim.loop = referenceJoint.keys.getTimeAt(info.loopIndex) - start;
						} else {
							// theres no loop
							anim.loop = anim.end;
						}
					} else {
						if (info.loopTime >= info.startTime && info.loopTime < info.endTime) {
							// loop from
							anim.loop = info.loopTime - start;
						} else {
							// theres no loop
							anim.loop = anim.end;
						}
					}

					anim.loopDuration = info.loopDuration;

					// add joint motion/animation to model
					model.addAnimation(anim, dupe);
				}

			}
		}

		// recursive split for sub-models.
		for (Model sub : model.getChilds()) {
			split(sub, split, splitIndex);
		}

		// Runs once per model, after its children are split.
		model.update(0);
	}

	@Override
	public final ModelReaderSettings clone () {
		// Streams and split infos (which have only final fields) are shared. Optimizer and LOD
		// settings are cloned, and both arrays are new copies.
		ModelReaderSettings dest = new ModelReaderSettings();

		dest.stream = stream;
		dest.formatExt = formatExt;
		dest.id = id;
		dest.weaponStream = weaponStream;
		dest.animated = animated;
		dest.animationStream = animationStream;
		dest.animationAdditional = animationAdditional == null ? null : animationAdditional.clone();

		if (animationSplit != null) {
			dest.animationSplit = new AnimationSplitInfo[animationSplit.length];
			System.arraycopy(animationSplit, 0, dest.animationSplit, 0, animationSplit.length);
		}

		dest.animationSplitIndex = animationSplitIndex;
		dest.textureStream = textureStream;
		dest.character = character;
		dest.qualityName = qualityName;
		dest.skinName = skinName;
		dest.heightmapHeight = heightmapHeight;
		dest.heightmapGridWidth = heightmapGridWidth;
		dest.heightmapGridDepth = heightmapGridDepth;
		dest.heightmapOctreeMaxFaces = heightmapOctreeMaxFaces;
		dest.extraAsset = extraAsset;
		dest.octreeOptimizeMesh = octreeOptimizeMesh;
		dest.lighting = lighting;
		dest.lightingSmoothAngle = lightingSmoothAngle;
		dest.boundingVolumeGenerated = boundingVolumeGenerated;
		dest.optimizer = optimizer == null ? null : optimizer.clone();
		dest.spacePartitioning = spacePartitioning;
		dest.octreeMaxSubdivisions = octreeMaxSubdivisions;
		dest.octreeMaxFaces = octreeMaxFaces;
		dest.octreeMinVolume = octreeMinVolume;
		dest.addPathInTextureFinder = addPathInTextureFinder;
		dest.prependTexturePath = prependTexturePath;
		dest.keepTextureRelPath = keepTextureRelPath;
		dest.options.set(options);
		dest.lod1 = lod1 == null ? null : lod1.clone();
		dest.lod2 = lod2 == null ? null : lod2.clone();
		dest.lod3 = lod3 == null ? null : lod3.clone();
		dest.key = key;
		dest.setStreamListeners(this);

		return dest;
	}

	@Override
	public final boolean equals (Object obj) {
		if (this == obj)
			return true;

		if (obj == null || getClass() != obj.getClass())
			return false;

		final ModelReaderSettings that = (ModelReaderSettings)obj;

		// AnimationSplitInfo does not override equals, so split arrays match only when they hold
		// the same instances, as after clone. Floats compare with !=, so a NaN field never
		// matches.
		if (!Objects.equals(this.id, that.id)
			|| !Objects.equals(this.stream, that.stream)
			|| !Objects.equals(this.formatExt, that.formatExt)
			|| !Objects.equals(this.weaponStream, that.weaponStream)
			|| this.animated != that.animated
			|| !Objects.equals(this.animationStream, that.animationStream)
			|| !Arrays.equals(this.animationAdditional, that.animationAdditional)
			|| !Arrays.equals(this.animationSplit, that.animationSplit)
			|| this.animationSplitIndex != that.animationSplitIndex
			|| !Objects.equals(this.textureStream, that.textureStream)
			|| this.character != that.character
			|| !Objects.equals(this.qualityName, that.qualityName)
			|| !Objects.equals(this.skinName, that.skinName)
			|| this.heightmapHeight != that.heightmapHeight
			|| this.heightmapGridWidth != that.heightmapGridWidth
			|| this.heightmapGridDepth != that.heightmapGridDepth
			|| this.heightmapOctreeMaxFaces != that.heightmapOctreeMaxFaces
			|| !Objects.equals(this.extraAsset, that.extraAsset)
			|| this.octreeOptimizeMesh != that.octreeOptimizeMesh
			|| this.lighting != that.lighting
			|| this.lightingSmoothAngle != that.lightingSmoothAngle
			|| this.boundingVolumeGenerated != that.boundingVolumeGenerated
			|| !Objects.equals(this.optimizer, that.optimizer)
			|| this.spacePartitioning != that.spacePartitioning
			|| this.octreeMaxSubdivisions != that.octreeMaxSubdivisions
			|| this.octreeMaxFaces != that.octreeMaxFaces
			|| this.octreeMinVolume != that.octreeMinVolume
			|| this.addPathInTextureFinder != that.addPathInTextureFinder
			|| !Objects.equals(this.prependTexturePath, that.prependTexturePath)
			|| this.keepTextureRelPath != that.keepTextureRelPath
			|| !Objects.equals(this.options, that.options)
			|| !Objects.equals(this.lod1, that.lod1)
			|| !Objects.equals(this.lod2, that.lod2)
			|| !Objects.equals(this.lod3, that.lod3)
			|| this.key != that.key)
			return false;

		return true;
	}

	/** Settings are keys of the model and motion libraries: equal settings hash alike. */
	@Override
	public final int hashCode () {
		return Objects.hash(id, stream, formatExt, animated, character, skinName, lighting);
	}

	/** @return the default skin or animation name */
	public final String getDefaultSkinAnimName () {
		// Uses the name of id when set; otherwise stream must be non-null.
		return id != null ? new Stream(id).getName() : stream.getNameWithoutExtension();
	}
	/** perform model post process */
	public final void postProcess (Model model) {
		if (animationSplit != null)
			split(model, animationSplit, animationSplitIndex);

		model.initialize();

		if (!options.isIgnoreBlackMaterialFix())
			whitenBlackDiffuse(model); // fix black diffuse on materials with a diffuse map

		// use diffuse alpha
		if (options.isUseDiffuseAlpha())
			Utils.setMaterialsUseDiffuseAlpha(model, true);

		// force alpha test
		if (options.isForceAlphaTest())
			Utils.setMaterialsForceAlphaTest(model, true);

		// force two-sided
		if (options.isTwoSided())
			Utils.setMaterialsTwoSided(model, true);

		// render with back-face culling
		if (options.isCullBackFace())
			model.setCullBackFace(true, true);

		Utils.useMaterialStringReference(model);

		// set material receive light
		final boolean receiveLight = lighting != LightingMode.None;

		Utils.setMaterialsReceiveLight(model, receiveLight);

		if (optimizer != null) {
			long time = System.nanoTime();
			optimizer.optimize(model);
			Log.printf("Optimizer: %f s\n", (float)((System.nanoTime() - time) / (double)1e9));
		}

		// space sub-division
		if (spacePartitioning) {
			// A configured optimizer has already run and replaces this merge pass, so only one of
			// them runs.
			if (optimizer == null && octreeOptimizeMesh) {
				Optimizer opt = new Optimizer();
				opt.setFlattenModelHierarchy(true);
				opt.setFlattenMeshHierarchy(true);
				opt.setMergeMeshPerMaterialId(true);
				opt.optimize(model);
			}

			final OctreeSplitter spacePartition = new OctreeSplitter(model, octreeMaxSubdivisions, octreeMaxFaces, octreeMinVolume);

			// subdivide only when at least one limit is set
			if (spacePartition.depthLimit >= 0 || spacePartition.faceLimit >= 0 || !(spacePartition.volumeThreshold < 0f)) {
				final Box box = Volumes.asBox(spacePartition.model.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
				spacePartition.splitModel(spacePartition.model, box, 1);
			}
		}

		// Runs after optimizing and octree splitting, so volumes are computed for the final
		// geometry pieces.
		if (boundingVolumeGenerated != 0)
			precomputeBv(model, boundingVolumeGenerated);

		model.update(0);
	}

	/** register a path in texture finder for its resources */
	public final void registerPath (AssetManager manager, String path) {
		if (!addPathInTextureFinder)
			return;

		manager.getTextureFinder().addFolder(path);
	}

	/** return the resource name, removing path if {@link #keepTextureRelPath} is false and prepend to the name {@link #prependTexturePath} */
	public final String textureName (String path) {
		// With keepTextureRelPath false and prefix "tex", "a/b/c.png" becomes the prefix with a
		// separator plus "c.png"; the extension is kept. A null or empty prefix returns the bare
		// name.
		final String file = materialName(path, !keepTextureRelPath, false);
		return prependTexturePath != null && prependTexturePath.length() > 0 ? Stream.appendsSeparator(prependTexturePath) + file : file;
	}
}

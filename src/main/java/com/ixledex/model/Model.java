/*
 * Holds one node of a skinned model tree: mesh lists per level of detail, child models, materials,
 * animations, morph motions, an optional skeleton and the node's own key-framed transform. Every
 * update runs in two passes. updateAnimationsRecursive advances each node's AnimationContext and
 * raises dirty bits in flags. updateState then consumes those bits: it rebuilds joint and skinning
 * matrices, re-evaluates the node transform, lets meshes and children report their own changes,
 * and drops stale entries from the volume cache that getVolume fills through VisibilityVolumes.
 * write emits a -1 marker, version byte 3, a shared string table and then the sections in the
 * order read expects; read also accepts the older versions 0 to 2.
 */
package com.ixledex.model;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.util.ITree;
import com.ixledex.util.IndexedCache;
import com.ixledex.util.Iterables;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import app.render.VisibilityVolumes;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Manages skinned models. Contains data about the mesh, its materials, its morph-motions and the skeleton with its motions.
 * 
 * @see Mesh
 * @see Animation
 * @see JointMotion
 * @see MorphMotion
 * 
 */
public final class Model implements ITransformable, IDestroyable, ITree, ICullableNode, ILod, Cloneable, Comparable
{

	// ---------------------------------------------------------------------------------------------------------------------------
	// constants
	// ---------------------------------------------------------------------------------------------------------------------------

	private static final int DEFAULT_MESH_LEVELS = 4;

	/**
	 * Number of volume kinds (box, sphere, cylinder, capsule) that the clear helpers loop over as
	 * indices 0 to 3.
	 */
	private static final int NUM_VOLUME_TYPES = 4;

	private static final int FLAG_CULL_BACK_FACE = 1;

	private static final int FLAG_CULL_FRONT_FACE = 2;

	/**
	 * This bit and the two-sided bit below are only meaningful in the file format: read moves them
	 * onto the materials and clears them from flags.
	 */
	private static final int FLAG_MATERIAL_RECEIVE_LIGHT = 4;

	private static final int FLAG_MATERIAL_TWO_SIDED = 8;

	private static final int FLAG_VISIBLE = 0x20;

	private static final int FLAG_CULLED = 0x40;

	private static final int FLAG_DRAW_BOUNDING_VOLUME = 0x80;

	/**
	 * The four update bits are dirty markers set by the mutators and consumed and cleared in one
	 * step by updateState.
	 */
	private static final int FLAG_UPDATE_ANIM = 256;

	private static final int FLAG_UPDATE_HIERARCHY = 512;

	private static final int FLAG_UPDATE_VISIBILITY = 1024;

	private static final int FLAG_UPDATE_CULL_VOLUME = 2048;

	private static final VolumeType DEFAULT_VOLUME = VolumeType.BOX;

	private static final int VOLUME_CACHE_SIZE = 24;

	// marks that a version byte follows
	private static final int IO_VERSION_X = -1;

	// ---------------------------------------------------------------------------------------------------------------------------
	// fields
	// ---------------------------------------------------------------------------------------------------------------------------

	public String name;

	/**
	 * Selects which entry of meshLevels is animated, updated and used for volumes and cullable
	 * nodes.
	 */
	private int lodLevel;

	private float lodDistance = IxleDex.get().getDefaultLodDistance();

	private KeyFrame transforms;

	private KeyRange keyRange;

	/**
	 * Created lazily by getAnimationContext; initialize creates it during construction, which
	 * updateAnimationsRecursive and isAnimated depend on because they read this field directly.
	 */
	private AnimationContext animationContext;

	/**
	 * One Array of Mesh per level of detail; the constructor always adds level 0.
	 */
	private Array meshLevels;

	private Array children;

	private Array materials;

	private Array animations;

	private final Array morphMotions;

	public HwData rendererData;

	public AssetManager assets;

	/**
	 * Bounding volumes keyed by volumeCacheKey; entries are dropped selectively by the clear
	 * helpers whenever animation, hierarchy, visibility or culling changes.
	 */
	private final IndexedCache volumeCache = new IndexedCache(VOLUME_CACHE_SIZE);

	/**
	 * Matrix form of transform, rebuilt lazily by getMatrix when matrixValid is false.
	 */
	private final Mat4x4 matrix = new Mat4x4();

	private boolean matrixValid;

	private final Transform transform = new Transform();

	/**
	 * True when there is no key range or it evaluates to an identity transform; getMatrix and
	 * getTransform then return null.
	 */
	private boolean identityTransform = true;

	/**
	 * Starts as visible with no dirty bits; a loaded model replaces it with the stored value.
	 */
	private int flags = FLAG_VISIBLE;

	public boolean md3;

	public Skeleton skeleton;

	/**
	 * Per-joint absolute matrices; these and skinMatrices are reallocated whenever the joint count
	 * of the bind pose changes.
	 */
	public Mat4x4[] skeletonAbsoluteMatrices;

	public Mat4x4[] skinMatrices;

	// ---------------------------------------------------------------------------------------------------------------------------
	// constructors
	// ---------------------------------------------------------------------------------------------------------------------------

	public Model(AssetManager assets)
	{
		// A null asset manager is rejected because initialize and material lookups use it right
		// away.
		if (assets == null)
			throw new IllegalArgumentException();
		this.assets = assets;
		md3 = false;
		materials = new Array(0);
		meshLevels = new Array(DEFAULT_MESH_LEVELS);
		// Level 0 exists from the start, so getMeshes(0) and the old-format branch of read can
		// rely on it.
		meshLevels.add(new Array(0));
		children = new Array(0);
		animations = new Array(0);
		morphMotions = new Array();
		// Runs setAssetsRecursive and update(0), which create the animation context and bring the
		// caches into a consistent state before the model is used.
		initialize();
	}

	// ---------------------------------------------------------------------------------------------------------------------------
	// private
	// ---------------------------------------------------------------------------------------------------------------------------

	static int volumeCacheKey(int volumeType, boolean aabb, boolean nonCulled, boolean visible, boolean unscaled)
	{
		// Bit 2 (value 4) marks the axis-aligned/oriented variant and the low two bits encode the
		// volume kind. Only one of nonCulled, visible and unscaled is encoded in bits 3 and 4, in
		// that order of precedence. Example: sphere, aabb, visible gives 4 + 1 + (2 << 3) = 21;
		// nonCulled and visible together count as nonCulled only.
		int index = (aabb ? 4 : 0);
		if (VolumeOptions.isOfType(volumeType, VolumeType.SPHERE))
			index += 1;
		else if (VolumeOptions.isOfType(volumeType, VolumeType.CYLINDER))
			index += 2;
		else if (VolumeOptions.isOfType(volumeType, VolumeType.CAPSULE))
			index += 3;
		index += (nonCulled ? 1 : (visible ? 2 : (unscaled ? 3 : 0))) << 3;
		return index;
	}

	/**
	 * Returns the update bits that were pending here or in any descendant, so the caller can tell
	 * what changed below it. The flags are copied into result before the bits are cleared, so work
	 * requested during this call waits for the next one.
	 */
	private int updateState(Model parent)
	{
		int result = this.flags;
		this.flags &= ~(FLAG_UPDATE_ANIM | FLAG_UPDATE_HIERARCHY | FLAG_UPDATE_VISIBILITY | FLAG_UPDATE_CULL_VOLUME);

		// update hierarchy
		if ((result & FLAG_UPDATE_HIERARCHY) != 0)
		{
			// Any hierarchy change can move every volume, so the whole cache is dropped.
			volumeCache.clear();

			// rebuild skinning matrices
			if (skeleton != null)
			{
				// The bind pose's joint count sizes every per-joint array that follows.
				Skeleton skeleton = this.skeleton;
				JointMotion motionData = skeleton.getBindPose();
				AnimationContext context = getAnimationContext();
				int numTransforms = motionData.getNumJoints();

				// update skeleton transforms array
				{
					// skeleton transforms
					{
						// The transform arrays are only reallocated when missing or when the joint
						// count differs, which keeps allocation out of the per-frame path.
						if ((skeleton.relativeTransforms == null) || (skeleton.relativeTransforms.length != numTransforms))
						{
							skeleton.relativeTransforms = new Transform[numTransforms];
							for (int u = 0; u < numTransforms; u++)
								skeleton.relativeTransforms[u] = new Transform();
						}
					}

					// extra-skeleton transforms
					{
						if ((skeleton.extraTransforms == null) || (skeleton.extraTransforms.length != numTransforms))
						{
							skeleton.extraTransforms = new Transform[numTransforms];
							for (int u = 0; u < numTransforms; u++)
								skeleton.extraTransforms[u] = new Transform();
						}
					}

				}

				{
					if ((skinMatrices == null) || (skinMatrices.length != numTransforms))
						skinMatrices = Mat4x4.allocate(numTransforms);

					if ((skeletonAbsoluteMatrices == null) || (skeletonAbsoluteMatrices.length != numTransforms))
						skeletonAbsoluteMatrices = Mat4x4.allocate(numTransforms);
				}

				// update skinning matrices
				{
					Mat4x4[] absoluteMatrices = skeletonAbsoluteMatrices;
					Mat4x4[] skinningMatrices = skinMatrices;

					// When there is no anim graph, or it declines to produce a pose, the relative
					// transforms fall back to the bind pose keys.
					AnimGraph animGraph = context.getAnimGraph();
					if (animGraph == null || !animGraph.getPose(this, skeleton.relativeTransforms))
						motionData.getRelativeKeys(skeleton.relativeTransforms, 0);

					// absolute transform
					Transform[] transforms = skeleton.relativeTransforms;
					// Scratch matrix from MemoryAllocator; it must be returned with free after the
					// joint loop.
					Mat4x4 matrix = MemoryAllocator.allocMat();

					boolean parentChanged = false;

					int length = motionData.joints.length;
					// Joints are visited in array order and a child reads its parent's absolute
					// matrix from this same pass, so each parentIndex must be lower than the
					// joint's own index.
					for (int index = 0; index < length; index++)
					{
						Joint joint = motionData.joints[index];

						// update absolute matrix
						transforms[index].getMatrix(matrix);
						// A negative parentIndex marks a root joint, whose absolute matrix is its
						// local matrix.
						if (joint.parentIndex >= 0)
							matrix.multiply3x4(absoluteMatrices[joint.parentIndex], matrix);

						Mat4x4 absolute = absoluteMatrices[index];
						// After the first joint whose matrix differs, parentChanged stays true and
						// every later joint is overwritten without comparing, which is cheaper
						// than comparing once a change is already known.
						if (parentChanged || (!absolute.equals(matrix)))
						{
							parentChanged = true;
							absolute.set(matrix);
						}
					}

					MemoryAllocator.free(matrix);

					// Skinning matrices are recomputed, and the renderer is told, only when at
					// least one absolute matrix actually changed.
					if (parentChanged)
					{
						for (int index = 0; index < numTransforms; index++)
						{
							Mat4x4 absolute = absoluteMatrices[index];
							// Each skinning matrix combines a joint's absolute matrix with that
							// joint's inverse bind matrix.
							skinningMatrices[index].multiply3x4(absolute, skeleton.inverseBindMatrices[index]);
						}

						if (rendererData != null)
							rendererData.updateAnim();
					}

				}

			}
			else
			{
				// Without a skeleton no skinning matrices are kept.
				skinMatrices = null;
			}

		}

		if ((result & FLAG_UPDATE_ANIM) != 0)
		{
			boolean keyRangeChanged = false;
			if (transforms != null)
			{
				if (keyRange == null)
					keyRange = new KeyRange();

				// md3 nodes are driven by their parent's context, so this branch needs a non-null
				// parent; update passes null only for the root.
				AnimationContext context = (md3 ? parent.animationContext : animationContext);
				AnimGraph animGraph = context.getAnimGraph();
				AnimNode animNode = ((animGraph == null) ? null : animGraph.getKeyFrameNode());

				// getKeyRange reports whether the evaluated range differs from the cached one.
				keyRangeChanged = transforms.getKeyRange(keyRange, animNode);
			}
			else if (keyRange != null)
			{
				// Losing the key frames counts as a change so that the transform falls back to
				// identity.
				keyRangeChanged = true;
				keyRange = null;
			}

			if (keyRangeChanged)
			{
				// Called with false, this clears the aabb-keyed entries, where getVolume stores
				// oriented volumes built from the node matrix; the local volumes stay valid.
				clearVolumeCacheEntries(volumeCache, false);

				if (keyRange == null)
					identityTransform = true;
				else
				{
					// The range is evaluated into transform once here; getMatrix later turns it
					// into a matrix on demand.
					keyRange.getValue(transform);
					identityTransform = transform.isIdentity();
				}

				// Forces getMatrix to rebuild the matrix from the new transform.
				matrixValid = false;
			}

		}

		// update meshes
		Array meshes = getMeshes(lodLevel);
		// Collects the change bits that meshes and children report.
		int changes = 0;
		for (int i = 0; i < meshes.size(); i++)
			changes |= ((Mesh) meshes.get(i)).updateAnimation(this);

		// update children
		for (int i = 0; i < children.size(); i++)
			changes |= ((Model) children.get(i)).updateState(this);

		// animation or hierarchy changes below this model invalidate the volume cache
		if ((changes & (FLAG_UPDATE_ANIM | FLAG_UPDATE_HIERARCHY)) != 0)
			volumeCache.clear();

		// Visibility or culling changes here or below invalidate only the visible and non-culled
		// variants.
		if (((changes | result) & (FLAG_UPDATE_VISIBILITY | FLAG_UPDATE_CULL_VOLUME)) != 0)
			clearVolumeCache(volumeCache);

		// Descendant bits are merged so that each ancestor also clears its caches for changes
		// below it.
		return result | changes;
	}

	/**
	 * Builds a copy that starts by sharing every array and buffer with this model. copyMesh gives
	 * it its own key frames; makeUnique separates its animation context and its skinning and
	 * renderer state, and with cloneAnimations its animation list too. duplicateMeshes rebuilds
	 * the mesh levels and children through Mesh.duplicate and recursion. The constructor call
	 * already runs initialize on the empty clone.
	 */
	private final Model cloneModel(boolean copyMesh, boolean duplicateMeshes, boolean makeUnique,
			boolean cloneAnimations, boolean permitSharedDynamic)
	{
		Model clone = new Model(assets);

		clone.name = name;
		clone.md3 = md3;
		clone.meshLevels = meshLevels;
		clone.children = children;
		clone.materials = materials;
		clone.animations = animations;
		clone.transforms = transforms;
		clone.skeleton = skeleton;
		// Copies the morph motion entries into the clone's own array rather than sharing the
		// array, since that field is final.
		clone.morphMotions.set(morphMotions);
		clone.flags = flags;
		clone.assets = assets;
		clone.animationContext = animationContext;
		clone.keyRange = keyRange;
		clone.skeletonAbsoluteMatrices = skeletonAbsoluteMatrices;
		clone.skinMatrices = skinMatrices;
		clone.rendererData = rendererData;

		// copy structure
		if (copyMesh)
		{
			// A private KeyFrame copy, with the cached key range cleared so updateState
			// re-evaluates it against the copy.
			if (clone.transforms != null)
				clone.transforms = clone.transforms.clone();
			clone.keyRange = null;
		}

		// copy serial
		if (makeUnique)
		{
			clone.keyRange = null;
			clone.skinMatrices = null;

			// A new context built from the shared one, so the clone can animate independently.
			if (clone.animationContext != null)
				clone.animationContext = new AnimationContext(clone, clone.animationContext);

			if (cloneAnimations)
				clone.animations = clone.animations.clone();

			// Cleared so the clone's first hierarchy update allocates its own matrices instead of
			// writing into the original's.
			clone.skeletonAbsoluteMatrices = null;
			clone.skinMatrices = null;
			clone.rendererData = null;
		}

		// Without duplication, levels and children stay shared with the original, and so do
		// changes to them.
		if (!duplicateMeshes)
			return clone;

		// recurse clone
		Array cloneMeshLevels = new Array();
		// A fresh level array keeps level edits on the clone from reaching the original.
		for (int i = 0, n = clone.getNumLodLevels(); i < n; i++)
		{
			Array meshes = clone.getMeshes(i);
			Array cloneMeshes = new Array(meshes.size());
			for (Mesh mesh : (Iterable<Mesh>) meshes)
			{
				if (duplicateMeshes)
					mesh = mesh.duplicate(duplicateMeshes, makeUnique, permitSharedDynamic);
				cloneMeshes.add(mesh);
			}
			cloneMeshLevels.add(cloneMeshes);
		}
		clone.meshLevels = cloneMeshLevels;

		// Children are cloned with copyMesh false, so their key frames stay shared with the
		// originals while everything else follows the same options.
		Array cloneChildren = clone.children;
		clone.children = new Array(cloneChildren.size());
		for (Model mesh : (Iterable<Model>) cloneChildren)
		{
			if (duplicateMeshes)
				mesh = mesh.cloneModel(false, duplicateMeshes, makeUnique, cloneAnimations, permitSharedDynamic);
			clone.addChild(mesh);
		}

		return clone;
	}

	/**
	 * Reads six floats as min and max corners.
	 */
	final static Box readBox(ByteInputStream in) throws IOException
	{
		final Vec3 min = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		final Vec3 max = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		// min equal to Vec3.maxPoint together with max equal to Vec3.minPoint is the null encoding
		// written by writeBox, so it reads back as null.
		return (((min.equals(Vec3.maxPoint)) && (max.equals(Vec3.minPoint))) ? null : new Box(min, max));
	}

	final static Capsule readCapsule(ByteInputStream in) throws IOException
	{
		final Vec3 bottom = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		final float radius = in.readFloat();
		final float height = in.readFloat();
		// A zero bottom point with radius and height both equal to Vec3.minPoint.x is
		// writeCapsule's null encoding.
		return ((bottom.equals(Vec3.zero)) && (radius == Vec3.minPoint.x) && (height == Vec3.minPoint.x) ? null
				: new Capsule(bottom, radius, height));
	}

	final static Cylinder readCylinder(ByteInputStream in) throws IOException
	{
		final Vec3 bottom = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		final float radius = in.readFloat();
		final float height = in.readFloat();
		return ((bottom.equals(Vec3.zero)) && (radius == Vec3.minPoint.x) && (height == Vec3.minPoint.x) ? null
				: new Cylinder(bottom, radius, height));
	}

	final static Sphere readSphere(ByteInputStream in) throws IOException
	{
		final Vec3 center = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		final float radius = in.readFloat();
		// Zero center plus radius equal to Vec3.minPoint.x is writeSphere's null encoding.
		return (((center.equals(Vec3.zero)) && (radius == Vec3.minPoint.x)) ? null : new Sphere(center, radius));
	}

	final static Mat4x4 readMatrix(ByteInputStream in) throws IOException
	{
		final Mat4x4 matrix = new Mat4x4();
		// Fills all 16 entries of the matrix array in stream order, the same layout writeBindPose
		// uses.
		in.readFloats(matrix.m, 0, 16);
		return matrix;
	}

	/**
	 * Touches only this node's materials; unreferenceAssets adds the recursion over children.
	 */
	private final void unreferenceMaterialAssets()
	{
		for (int i = 0, n = getNumMaterials(); i < n; i++)
			getMaterial(i).unreferenceAssets();
	}

	final static void writeBox(ByteOutputStream out, Box box) throws IOException
	{
		final boolean volumeNull = (box == null);
		// A null box is written as the inverted pair (maxPoint, minPoint), which readBox
		// recognises.
		Vec3 min = (volumeNull ? Vec3.maxPoint : box.getMin());
		Vec3 max = (volumeNull ? Vec3.minPoint : box.getMax());
		out.writeFloat(min.x);
		out.writeFloat(min.y);
		out.writeFloat(min.z);
		out.writeFloat(max.x);
		out.writeFloat(max.y);
		out.writeFloat(max.z);
	}

	final static void writeCapsule(ByteOutputStream out, Capsule capsule) throws IOException
	{
		final boolean volumeNull = (capsule == null);
		// Null is written as a zero bottom point with radius and height taken from
		// Vec3.minPoint.x; readCapsule tests for exactly these values.
		Vec3 bottom = (volumeNull ? Vec3.zero : capsule.getBottom(new Vec3()));
		float radius = (volumeNull ? Vec3.minPoint.x : capsule.getRadius());
		float height = (volumeNull ? Vec3.minPoint.x : capsule.getHeight());
		out.writeFloat(bottom.x);
		out.writeFloat(bottom.y);
		out.writeFloat(bottom.z);
		out.writeFloat(radius);
		out.writeFloat(height);
	}

	/**
	 * Same five-float layout and null encoding as writeCapsule, matched by readCylinder.
	 */
	final static void writeCylinder(ByteOutputStream out, Cylinder cylinder) throws IOException
	{
		final boolean volumeNull = (cylinder == null);
		Vec3 bottom = (volumeNull ? Vec3.zero : cylinder.getBottom(new Vec3()));
		float radius = (volumeNull ? Vec3.minPoint.x : cylinder.getRadius());
		float height = (volumeNull ? Vec3.minPoint.x : cylinder.getHeight());
		out.writeFloat(bottom.x);
		out.writeFloat(bottom.y);
		out.writeFloat(bottom.z);
		out.writeFloat(radius);
		out.writeFloat(height);
	}

	/**
	 * Four floats, center then radius; null is written as zero center with radius Vec3.minPoint.x.
	 */
	final static void writeSphere(ByteOutputStream out, Sphere sphere) throws IOException
	{
		final boolean volumeNull = (sphere == null);
		Vec3 center = (volumeNull ? Vec3.zero : sphere.getCenter(new Vec3()));
		float radius = (volumeNull ? Vec3.minPoint.x : sphere.getRadius());
		out.writeFloat(center.x);
		out.writeFloat(center.y);
		out.writeFloat(center.z);
		out.writeFloat(radius);
	}

	/**
	 * Joint names use the inline string form, not the string table.
	 */
	final static void writeBone(ByteOutputStream out, String bone) throws IOException
	{
		writeString(out, bone);
	}

	/**
	 * Writes the 16 matrix entries in array order; readMatrix reads the same layout.
	 */
	final static void writeBindPose(ByteOutputStream out, Mat4x4 bindPose) throws IOException
	{
		out.writeFloats(bindPose.m, 0, 16);
	}

	final static void writeInverseBindPose(ByteOutputStream out, Mat4x4 inverseBindPose) throws IOException
	{
		out.writeFloats(inverseBindPose.m, 0, 16);
	}

	/**
	 * Three floats x, y, z.
	 */
	final static void writePivot(ByteOutputStream out, Vec3 pivot) throws IOException
	{
		out.writeFloat(pivot.x);
		out.writeFloat(pivot.y);
		out.writeFloat(pivot.z);
	}

	/**
	 * Points this node and all descendants at the given asset manager and resets their meshes. It
	 * also ensures the animation context exists and marks animation and hierarchy dirty, so the
	 * next update rebuilds the transform and skinning.
	 */
	private final void setAssetsRecursive(AssetManager assets)
	{
		this.assets = assets;

		// rebuild caches
		this.getAnimationContext();
		// Marking both dirty makes updateState recompute the key range and joint matrices against
		// the new assets.
		this.onAnimationChanged();
		this.onHierarchyChanged();

		// reset meshes
		for (int i = 0, n = getNumLodLevels(); i < n; i++)
		{
			// Meshes on every level are reset, not only on the current lodLevel.
			Array meshes = this.getMeshes(i);
			for (int j = 0; j < meshes.size(); ++j)
				((Mesh) meshes.get(j)).reset();
		}

		// recurse set assets
		for (int i = 0; i < children.size(); ++i)
			((Model) children.get(i)).setAssetsRecursive(assets);
	}

	/**
	 * Clears the nonCulled and visible variants, both aabb and not, for each volume kind. Plain
	 * and unscaled entries are kept because they do not depend on visibility or culling.
	 */
	static void clearVolumeCache(IndexedCache cache)
	{
		for (int i = 0; i < NUM_VOLUME_TYPES; i++)
		{
			int key;
			// The loop index is passed as the volume type, so each iteration addresses one kind's
			// slots.
			key = volumeCacheKey(i, true, true, false, false);
			cache.set(key, null);
			key = volumeCacheKey(i, true, false, true, false);
			cache.set(key, null);
			key = volumeCacheKey(i, false, true, false, false);
			cache.set(key, null);
			key = volumeCacheKey(i, false, false, true, false);
			cache.set(key, null);
		}
	}

	/**
	 * Clears the aabb-keyed plain, nonCulled and visible entries of each volume kind. The aabb
	 * unscaled slot is cleared too when the flag is true.
	 */
	static void clearVolumeCacheEntries(IndexedCache cache, boolean orientedOnly)
	{
		for (int i = 0; i < NUM_VOLUME_TYPES; i++)
		{
			int key;

			key = volumeCacheKey(i, true, false, false, false);
			cache.set(key, null);

			key = volumeCacheKey(i, true, true, false, false);
			cache.set(key, null);

			key = volumeCacheKey(i, true, false, true, false);
			cache.set(key, null);

			if (orientedOnly)
			{
				key = volumeCacheKey(i, true, false, false, true);
				cache.set(key, null);
			}
		}
	}

	/**
	 * Sets the animation dirty bit for the next updateState. Only a local change, such as new key
	 * frames on this node, also resets the cached key range.
	 */
	private final void markAnimationsChanged(boolean locally)
	{
		if ((locally) && (keyRange != null))
			keyRange.reset();

		flags |= FLAG_UPDATE_ANIM;
	}

	/**
	 * First update pass. It advances this node's context and those of all children, and returns
	 * true if any context or mesh skinning preparation reported a change. The context must already
	 * exist, which initialize guarantees.
	 */
	private boolean updateAnimationsRecursive(long time)
	{
		boolean result = false;
		boolean animationsUpdated = animationContext.update(time);
		// Only nodes with their own key frames need the key range re-evaluated after the context
		// moves.
		if ((animationsUpdated) && (transforms != null))
		{
			markAnimationsChanged(false);
		}

		if (animationsUpdated)
		{
			// A skinned node needs its joint matrices rebuilt whenever its animations advance.
			if (skeleton != null)
				onHierarchyChanged();

			// update meshes
			Array meshes = getMeshes(lodLevel);
			result = animationsUpdated;
			for (int i = 0; i < meshes.size(); i++)
				result |= ((Mesh) meshes.get(i)).prepareSkinning();
		}

		for (int i = 0; i < children.size(); i++)
		{
			final Model child = ((Model) children.get(i));
			result |= child.updateAnimationsRecursive(time);
			// md3 children take their key range from this node's context, so they are marked dirty
			// whenever this node's animations moved, even if their own context did not.
			if (child.md3 && animationsUpdated)
			{
				child.markAnimationsChanged(false);
			}
		}

		return result;
	}

	/**
	 * Clears plain, nonCulled and visible entries for both aabb and non-aabb variants of each
	 * kind, six slots per kind; unscaled slots are kept.
	 */
	static void clearAllVolumeCache(IndexedCache cache)
	{
		for (int i = 0; i < NUM_VOLUME_TYPES; i++)
		{
			int key;
			key = volumeCacheKey(i, true, false, false, false);
			cache.set(key, null);
			key = volumeCacheKey(i, true, true, false, false);
			cache.set(key, null);
			key = volumeCacheKey(i, true, false, true, false);
			cache.set(key, null);
			key = volumeCacheKey(i, false, false, false, false);
			cache.set(key, null);
			key = volumeCacheKey(i, false, true, false, false);
			cache.set(key, null);
			key = volumeCacheKey(i, false, false, true, false);
			cache.set(key, null);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------
	// public
	// ---------------------------------------------------------------------------------------------------------------------------

	public static final Model read(ByteInputStream in, Model model) throws IOException
	{
		// Fills the given model in place and returns it; the section order mirrors write.
		model.name = readString(in, null, false);
		model.md3 = readBoolean(in);

		// a negative count marks a following version byte
		int numMeshes = in.readInt();
		int ioVersion;
		// write always emits -1 here, so current files take this branch and read the version byte.
		if (numMeshes < 0)
			ioVersion = in.readByte();
		else
			ioVersion = 0;

		String[] strings;
		// Version 3 and above use a shared string table and store several mesh levels. Older
		// versions have one level and pass an empty table to the readers.
		if (ioVersion >= 3)
		{
			// read strings array
			int numStrings = readCount(in);
			strings = new String[numStrings];
			for (int i = 0; i < numStrings; i++)
				strings[i] = readString(in, null, false);

			// read meshes
			int numLevels = readCount(in);
			// setSize makes room so that each level can be assigned by index.
			model.meshLevels.setSize(numLevels);
			for (int i = 0; i < numLevels; i++)
			{
				int num = readCount(in);
				Array meshes = new Array(num);
				meshes.setSize(num);
				for (int j = 0; j < num; j++)
					meshes.set(j, Mesh.read(in, strings));
				model.meshLevels.set(i, meshes);
			}
		}
		else
		{
			strings = new String[0];
			// Older versions encode the mesh count inside the negative marker. Version 1 stores
			// -count, for example -5 gives 5 meshes. Version 2 stores -(count + 1), for example -6
			// becomes -5 and then 5. Version 0 uses the int as read.
			switch (ioVersion)
			{
				case 0:
					break;
				case 1:
					numMeshes = -numMeshes;
					break;
				case 2:
					numMeshes++;
					numMeshes = -numMeshes;
					break;
				default:
					throw new IllegalStateException();
			}
			// This catches a negative marker followed by version byte 0, and malformed counts.
			if (numMeshes < 0)
				throw new IOException("Invalid count: " + numMeshes);
			Array meshes = new Array(numMeshes);
			meshes.setSize(numMeshes);
			for (int i = 0; i < numMeshes; i++)
				meshes.set(i, Mesh.read(in, strings));
			// Replaces the empty level 0 that the constructor created.
			model.meshLevels.set(0, meshes);
		}

		// read childs
		int numChilds = readCount(in);
		// Each child is read recursively into a new Model that shares this model's asset manager.
		model.children.setSize(numChilds);
		for (int i = 0; i < numChilds; i++)
			model.children.set(i, read(in, new Model(model.assets)));

		// read materials
		int numMaterials = readCount(in);
		// Materials are always read as MaterialStandard, which the flag handling below relies on
		// when it casts.
		model.materials.setSize(numMaterials);
		for (int i = 0; i < numMaterials; i++)
			model.materials.set(i, MaterialStandard.read(in, model.assets, strings));

		// read animations
		int numAnimations = readCount(in);
		model.animations.setSize(numAnimations);
		for (int i = 0; i < numAnimations; i++)
			model.animations.set(i, Animation.read(in, strings));

		// read skeleton
		if (readBoolean(in))
		{
			// An unnamed bind pose is named "bind-pose" and linked to the first animation, but
			// only when there is at least one animation.
			model.skeleton = Skeleton.read(in, strings);
			JointMotion bindPose = model.skeleton.getBindPose();
			if (bindPose.getName() == null && numAnimations > 0)
			{
				model.getAnimation(0).skeletonMotion = "bind-pose";
				model.skeleton.renameMotion(model, bindPose, "bind-pose");
			}

			// unnamed motions take the name of the following animation
			int num = MathFunc.min(model.skeleton.getNumMotions(), numAnimations);
			for (int i = 0; i < num; i++)
			{
				JointMotion motion = model.skeleton.getMotion(i);
				// Motion i takes the name of animation i + 1, because animation 0 is reserved for
				// the bind pose. With three animations, motion 0 gets animation 1's name and
				// motion 1 gets animation 2's, while motion 2 is skipped by the i + 1 check.
				if (motion.getName() == null && numAnimations > i + 1)
				{
					Animation animation = model.getAnimation(i + 1);
					animation.skeletonMotion = animation.name;
					model.skeleton.renameMotion(model, motion, animation.name);
				}
			}
		}

		// read morphs
		if (ioVersion > 0)
		{
			// Version 0 files have no morph section.
			int numMorphs = readCount(in);
			model.morphMotions.setSize(numMorphs);
			for (int i = 0; i < numMorphs; i++)
				model.morphMotions.set(i, MorphMotion.read(in, strings));
		}

		// read key frame
		if (in.readInt() > 0)
			model.transforms = KeyFrame.read(in);

		// read flags
		model.flags = in.readInt();
		// The two material bits from the file apply to every material's default surface and then
		// are cleared, so they never stay set on a loaded model.
		final boolean receiveLight = ((model.flags & FLAG_MATERIAL_RECEIVE_LIGHT) != 0);
		final boolean twoSided = ((model.flags & FLAG_MATERIAL_TWO_SIDED) != 0);
		// When neither bit is set, the surfaces keep whatever MaterialStandard.read gave them.
		if (receiveLight || twoSided)
		{
			for (int i = 0; i < model.materials.size(); i++)
			{
				SurfaceStandard surface = ((MaterialStandard) model.materials.get(i)).getSurfaceDefault();
				surface.setReceiveLight(receiveLight);
				surface.setTwoSided(twoSided);
			}
		}
		model.flags &= ~FLAG_MATERIAL_RECEIVE_LIGHT;
		model.flags &= ~FLAG_MATERIAL_TWO_SIDED;

		return model;
	}

	/**
	 * Any non-zero byte is true; writeBoolean writes -1 for true.
	 */
	public static final boolean readBoolean(ByteInputStream in) throws IOException
	{
		return in.readByte() != 0;
	}

	/**
	 * Rejects negative counts so that they fail as IOException instead of reaching an array
	 * allocation.
	 */
	private static int readCount(ByteInputStream in) throws IOException
	{
		int count = in.readInt();
		if (count < 0)
			throw new IOException("Invalid count: " + count);
		return count;
	}

	/**
	 * Two encodings are supported. In indexed form, an int indexes the given string table, and a
	 * negative index means null. In inline form, a length of -1 means null and -2 means an int
	 * count followed by chars; any other non-negative length is a byte count.
	 */
	public static final String readString(ByteInputStream in, String[] strings, boolean indexed) throws IOException
	{
		String result = null;
		if (indexed)
		{
			int index = in.readInt();
			if (index >= 0)
			{
				// Only the upper bound needs checking here, since negative indices were already
				// handled as null.
				if (index >= strings.length)
					throw new IOException("Invalid string index: " + index);
				result = strings[index];
			}
		}
		else
		{
			int length = in.readInt();
			if (length != -1)
			{
				// writeString always uses this char form, so the byte form below is only met in
				// data not written by this class.
				if (length == -2)
				{
					// stored as chars
					int numChars = readCount(in);
					char[] chars = new char[numChars];
					in.readChars(chars, 0, numChars);
					result = new String(chars);
				}
				else
				{
					if (length < 0)
						throw new IOException("Invalid string length: " + length);
					byte[] bytes = new byte[length];
					in.readBytes(bytes, 0, length);
					// Bytes are decoded with the platform default charset, per the String
					// constructor.
					result = new String(bytes);
				}
			}
		}
		return result;
	}

	public static final void writeBoolean(ByteOutputStream out, boolean value) throws IOException
	{
		// True is written as -1 (all bits set); any non-zero byte reads back as true.
		out.writeByte(value ? (byte) -1 : (byte) 0);
	}

	/**
	 * Null is written as -1. Anything else is written as -2, the char count, then the chars; for
	 * example "ab" becomes -2, 2, 'a', 'b'.
	 */
	public static final void writeString(ByteOutputStream out, String value) throws IOException
	{
		if (value == null)
		{
			out.writeInt(-1);
		}
		else
		{
			out.writeInt(-2);
			int length = value.length();
			char[] chars = new char[length];
			value.getChars(0, length, chars, 0);
			out.writeInt(length);
			out.writeChars(chars, 0, length);
		}
	}

	/**
	 * With recursive false, only this node's renderer data is destroyed. With true, meshes on
	 * every level and all children are processed first, and releaseShared is passed down
	 * unchanged.
	 */
	public final void destroyGl(IGL gl, boolean recursive, boolean releaseShared)
	{
		if (recursive)
		{
			for (int i = 0, n = getNumLodLevels(); i < n; i++)
			{
				Array meshes = getMeshes(i);
				for (int j = 0; j < meshes.size(); ++j)
					((Mesh) meshes.get(j)).destroyGl(gl, true, recursive, releaseShared);
			}

			for (int i = 0; i < children.size(); ++i)
				((Model) children.get(i)).destroyGl(gl, recursive, releaseShared);
		}

		if (rendererData != null)
			rendererData.destroy(gl);
	}

	/**
	 * Destroys the GL data of this model's meshes and of its children; releaseTextures also drops the
	 * references its materials hold on their assets.
	 */
	public final void destroyRecursive(IGL gl, boolean releaseTextures, boolean releaseBuffers)
	{
		// Asset references are dropped before the GL objects are destroyed.
		if (releaseTextures)
			unreferenceAssets();
		destroyGl(gl, true, releaseBuffers);
	}

	public final void addAnimation(Animation animation)
	{
		// Adding and removing animations lock the same array object.
		synchronized (animations)
		{
			this.animations.add(animation);
		}

		// Getting the context through getAnimationContext means it exists even if this runs before
		// initialize, and the flag tells it to rebuild from the changed list.
		getAnimationContext().animationsChanged = true;
	}

	/**
	 * Registers an animation together with its joint motion. It requires a skeleton and links the
	 * two by the motion's name; an unnamed animation also takes that name.
	 */
	public final void addAnimation(Animation animation, JointMotion motionData)
	{
		if (skeleton == null)
			throw new IllegalStateException();

		if (animation.name == null)
			animation.name = motionData.getName();

		animation.skeletonMotion = motionData.getName();

		this.addAnimation(animation);
		this.skeleton.addMotion(motionData);
	}

	/**
	 * Adds an animation whose skeleton motion is "bind-pose", matching the name read gives an
	 * unnamed bind pose; it does not add a motion.
	 */
	public final void addAnimationBindPose()
	{
		if (skeleton == null)
			throw new IllegalStateException();

		Animation animation = new Animation();
		animation.name = "bind-pose";
		animation.skeletonMotion = "bind-pose";
		this.addAnimation(animation);
	}

	public final void addChild(Model child)
	{
		// Only direct self-insertion is rejected; longer cycles are not checked.
		if (child == this)
			throw new IllegalArgumentException();
		this.children.add(child);
	}

	@Override
	public final void addChild(Object child)
	{
		this.addChild((Model) child);
	}

	/**
	 * Geometry on every level must re-resolve its materials after the list changes.
	 */
	public final void addMaterial(MaterialStandard material)
	{
		this.materials.add(material);
		this.onMaterialChanged();
	}

	/**
	 * If the level has no array, one is registered through setMeshes, which accepts only an
	 * existing level or the next one, so a level can be added by appending a mesh to it.
	 */
	public final void addMesh(int level, Mesh mesh)
	{
		if (mesh == null)
			throw new IllegalArgumentException();

		Array meshes = getMeshes(level);
		if (meshes == null)
		{
			meshes = new Array();
			setMeshes(level, meshes);
		}
		meshes.add(mesh);
	}

	public final void addMorphMotion(MorphMotion motion)
	{
		morphMotions.add(motion);
	}

	/**
	 * Orders by name using String ordering, so this model's name must not be null.
	 */
	public final int compareTo(Model model)
	{
		return this.name.compareTo(model.name);
	}

	@Override
	public final int compareTo(Object model)
	{
		return this.compareTo((Model) model);
	}

	@Override
	public final void destroy(IGL gl)
	{
		// Unlike destroyGl, this also drops the material asset references. It passes false for all
		// mesh options and always recurses into children.
		unreferenceMaterialAssets();

		for (int i = 0, n = getNumLodLevels(); i < n; i++)
		{
			Array meshes = getMeshes(i);
			for (int j = 0; j < meshes.size(); ++j)
				((Mesh) meshes.get(j)).destroyGl(gl, false, false, false);
		}

		for (int i = 0; i < children.size(); ++i)
			((Model) children.get(i)).destroy(gl);

		if (rendererData != null)
			rendererData.destroy(gl);
	}

	/**
	 * Copies the model through cloneModel with copyMesh set, so key frames are always private. It
	 * then runs initialize again on the finished copy, because the constructor ran it on an empty
	 * model.
	 */
	public final Model duplicate(boolean clone_meshes, boolean unique_meshes, boolean unique_animations,
			boolean permit_shared_dynamic)
	{
		Model model = cloneModel(true, clone_meshes, unique_meshes, unique_animations, permit_shared_dynamic);

		model.initialize();

		return model;
	}

	public final Animation getAnimation(int index)
	{
		return (Animation) animations.get(index);
	}

	/**
	 * Linear search by name; a null name matches the first unnamed animation.
	 */
	public final Animation getAnimation(String name)
	{
		for (int i = 0, n = getNumAnimations(); i < n; i++)
		{
			Animation animation = getAnimation(i);
			if (Objects.equals(animation.name, name))
				return animation;
		}
		return null;
	}

	/**
	 * Creates the context on first use.
	 */
	public final AnimationContext getAnimationContext()
	{
		if (animationContext == null)
			animationContext = new AnimationContext(this);
		return animationContext;
	}

	public final int getAnimationIndex(Animation animation)
	{
		return this.animations.indexOf(animation);
	}

	/**
	 * Gathers the key times of one animation from this node's key frames, the meshes on the
	 * current level, the matching joint motion and every morph motion the animation names. Morph
	 * names with no matching motion are skipped.
	 */
	public final void getAnimationKeys(Set keys, Animation animation)
	{
		if (transforms != null)
			transforms.listKeyTimes(keys, animation);

		Array meshes = getMeshes(lodLevel);
		for (int i = 0; i < meshes.size(); i++)
		{
			Mesh mesh = (Mesh) meshes.get(i);
			mesh.listKeyTimes(keys, animation);
		}

		if (skeleton != null)
		{
			JointMotion jointMotion = skeleton.getMotion(animation);
			if (jointMotion != null)
				jointMotion.listKeyTimes(keys, animation);
		}

		for (String motionName : (HashSet<String>) animation.morphMotions)
		{
			MorphMotion morphMotion = getMorphMotion(motionName);
			if (morphMotion != null)
				morphMotion.listKeyTimes(keys, animation);
		}
	}

	@Override
	public final Model getChild(int index)
	{
		return (Model) this.children.get(index);
	}

	public final Array<Model> getChilds()
	{
		return this.children;
	}

	public final RenderState.Cull getCullFace()
	{
		return RenderState.Cull.of(isCullFrontFace(), isCullBackFace());
	}

	/**
	 * Returns the current level's meshes, the children, or children followed by meshes, without
	 * copying when one of the two is empty.
	 */
	@Override
	public final Iterable getCullableNodes()
	{
		Array meshes = getMeshes(lodLevel);
		Iterable result = meshes;

		if (!children.isEmpty())
		{
			if (meshes.isEmpty())
				result = children;
			else
				result = Iterables.concat(children, result);
		}

		return result;
	}

	@Override
	public final float getLodDistance()
	{
		return this.lodDistance;
	}

	@Override
	public final int getLodLevel()
	{
		return this.lodLevel;
	}

	/**
	 * Dispatches on the id's exact class: a String selects by name, an Integer by index, an
	 * AssetKey looks up the asset manager's materials by key name. Null gives null, and any other
	 * class throws, including subclasses of these types.
	 */
	public final IMaterial getMaterial(Object id)
	{
		if (id == null)
			return null;

		final Class type = id.getClass();
		if (type == String.class)
			return this.getMaterial((String) id);

		if (type == Integer.class)
			return this.getMaterial(((Integer) id).intValue());

		if (type == AssetKey.class)
		{
			final AssetKey key = (AssetKey) id;
			// AssetKey ids require the asset manager to have a material table.
			if (assets.materials == null)
				throw new IllegalStateException();
			return (IMaterial) assets.materials.get(key.name);
		}

		throw new IllegalArgumentException();
	}

	/**
	 * An index out of range returns null instead of throwing.
	 */
	public final MaterialStandard getMaterial(int index)
	{
		return (((index >= 0) && (index < materials.size())) ? ((MaterialStandard) this.materials.get(index)) : (null));
	}

	public final MaterialStandard getMaterial(String name)
	{
		for (int i = 0; i < materials.size(); i++)
		{
			MaterialStandard mat = (MaterialStandard) this.materials.get(i);
			if (name.equals(mat.getName()))
				return mat;
		}
		return null;
	}

	/**
	 * Returns null for an identity transform, so callers must handle null. A pending animation
	 * change triggers a full update(0) first so the transform is current.
	 */
	public final Mat4x4 getMatrix()
	{
		if ((flags & FLAG_UPDATE_ANIM) == FLAG_UPDATE_ANIM)
			update(0);

		if (identityTransform)
			return null;

		// The matrix is built only once per transform change; updateState clears matrixValid when
		// the key range changes.
		if (!matrixValid)
		{
			matrixValid = true;
			this.transform.getMatrix(this.matrix);
		}

		return this.matrix;
	}

	@Override
	public final Mat4x4 getMatrix(Mat4x4 matrix)
	{
		Mat4x4 m = getMatrix();

		// The target is set to identity, but null is returned so the caller can still tell that no
		// transform applies.
		if (m == null)
		{
			matrix.setIdentity();
			return null;
		}

		matrix.set(m);
		return matrix;
	}

	/**
	 * Level 0 meshes, regardless of lodLevel.
	 */
	public final Array<Mesh> getMeshes()
	{
		return (Array) this.meshLevels.get(0);
	}

	public final Array<Mesh> getMeshes(int level)
	{
		return (Array) this.meshLevels.get(level);
	}

	public final MorphMotion getMorphMotion(int index)
	{
		return (MorphMotion) this.morphMotions.get(index);
	}

	public final MorphMotion getMorphMotion(String name)
	{
		for (int i = 0; i < morphMotions.size(); i++)
		{
			MorphMotion motion = (MorphMotion) morphMotions.get(i);
			if (Objects.equals(motion.getName(), name))
				return motion;
		}
		return null;
	}

	public final int getNumAnimations()
	{
		return this.animations.size();
	}

	/**
	 * Counts this node's animations plus those of all descendants.
	 */
	public final int getNumAnimationsRec()
	{
		int num = getNumAnimations();

		for (int i = 0; i < children.size(); i++)
			num += ((Model) children.get(i)).getNumAnimationsRec();

		return num;
	}

	@Override
	public final int getNumChilds()
	{
		return this.children.size();
	}

	@Override
	public final int getNumLodLevels()
	{
		return this.meshLevels.size();
	}

	public final int getNumMaterials()
	{
		return this.materials.size();
	}

	public final int getNumMorphMotions()
	{
		return this.morphMotions.size();
	}

	/**
	 * Same lazy update and null-for-identity rule as getMatrix, but returns the shared Transform
	 * object, not a copy.
	 */
	public final Transform getTransform()
	{
		if ((this.flags & FLAG_UPDATE_ANIM) == FLAG_UPDATE_ANIM)
			update(0);

		if (this.identityTransform)
			return null;

		return this.transform;
	}

	@Override
	public final Transform getTransform(Transform transform)
	{
		Transform t = getTransform();

		if (t == null)
		{
			transform.setIdentity();
			return null;
		}

		transform.set(t);
		return transform;
	}

	public final KeyFrame getTransforms()
	{
		return this.transforms;
	}

	/**
	 * Returns a bounding volume for the requested type, honouring the visible and non-culled
	 * request flags. The local volume is cached per type and flags. When this node has a transform
	 * and the request does not carry the oriented flag, the result is wrapped with the node
	 * matrix.
	 */
	@Override
	public final IVolume getVolume(int volume_type)
	{
		volume_type = VolumeOptions.withDefaultType(volume_type, DEFAULT_VOLUME);

		final boolean nonCulledIn = VolumeOptions.hasNonCulledFlag(volume_type);
		final boolean visibleIn = VolumeOptions.hasVisibleFlag(volume_type);

		// A request restricted to visible or non-culled nodes gets null when this node fails that
		// test.
		if (((visibleIn) && (!isVisible())) || ((nonCulledIn) && (isCulled())))
			return null;

		// Bit 0x10000000 of the request selects an unscaled volume.
		final boolean unscaledIn = ((volume_type & 0x10000000) != 0);
		final boolean orientedIn = ((!this.identityTransform) && (!VolumeOptions.hasOrientedFlag(volume_type)));
		// An oriented unscaled request is computed fresh on every call and never cached.
		final boolean aabbIn = ((orientedIn) && (unscaledIn));

		int cache_key = volumeCacheKey(volume_type, aabbIn, nonCulledIn, visibleIn, false);
		// The cache is read under the non-aabb key, which holds the untransformed volume.
		IVolume volume = (aabbIn ? null : (IVolume) volumeCache.get(cache_key));
		if (volume == null)
		{
			volume = VisibilityVolumes.computeModelVolume(volume_type, this, this.lodLevel, unscaledIn, aabbIn,
					visibleIn, nonCulledIn);
			if (!aabbIn)
				volume = (IVolume) volumeCache.set(cache_key, volume);
		}

		// The oriented wrapper is rebuilt from the current matrix and stored under the aabb key on
		// every call; those aabb keys are the ones clearVolumeCacheEntries drops when the
		// transform changes.
		if ((orientedIn) && (!aabbIn))
		{
			cache_key = volumeCacheKey(volume_type, true, nonCulledIn, visibleIn, false);
			volume = (IVolume) volumeCache.set(cache_key, OrientedVolume.of(volume, getMatrix()));
		}

		return volume;
	}

	public final int indexOfMaterial(MaterialStandard material)
	{
		return this.materials.indexOf(material);
	}

	/**
	 * Must run before updates, because it creates the animation context that the update pass
	 * reads.
	 */
	public final void initialize()
	{
		// build assets
		setAssetsRecursive(assets);

		// rebuild transform and cache
		update(0);
	}

	/**
	 * True if this node's context or any descendant reports animation.
	 */
	public final boolean isAnimated()
	{
		if (this.animationContext.isAnimated())
			return true;

		for (int i = 0; i < this.children.size(); i++)
			if (((Model) this.children.get(i)).isAnimated())
				return true;

		return false;
	}

	public final boolean isCullBackFace()
	{
		return (flags & FLAG_CULL_BACK_FACE) != 0;
	}

	public final boolean isCullFrontFace()
	{
		return (flags & FLAG_CULL_FRONT_FACE) != 0;
	}

	@Override
	public final boolean isCulled()
	{
		return (this.flags & FLAG_CULLED) != 0;
	}

	public final boolean isDrawBoundingVolume()
	{
		return (flags & FLAG_DRAW_BOUNDING_VOLUME) != 0;
	}

	@Override
	public final boolean isVisible()
	{
		return (this.flags & FLAG_VISIBLE) != 0;
	}

	public final boolean isVisibleAndNotCulled()
	{
		// True only when the visible bit is set and the culled bit is clear; for example, flags
		// holding 0x20 | 0x40 fail the equality.
		return ((this.flags & (FLAG_VISIBLE | FLAG_CULLED)) == FLAG_VISIBLE);
	}

	/**
	 * A local change, so the cached key range is reset as well.
	 */
	public final void onAnimationChanged()
	{
		markAnimationsChanged(true);
	}

	@Deprecated
	public final void onContextLost()
	{
		for (int i = 0, n = getNumLodLevels(); i < n; i++)
		{
			Array meshes = getMeshes(i);
			for (int j = 0; j < meshes.size(); ++j)
				((Mesh) meshes.get(j)).onContextLost();
		}
		for (int i = 0; i < children.size(); ++i)
			((Model) children.get(i)).onContextLost();

		Renderer.onContextLost(rendererData);
	}

	/**
	 * Joint and skinning matrices are rebuilt at the next updateState.
	 */
	public final void onHierarchyChanged()
	{
		this.flags |= FLAG_UPDATE_HIERARCHY;
	}

	/**
	 * Invalidates material bindings on every geometry of every level of this node only, not of its
	 * children.
	 */
	public final void onMaterialChanged()
	{
		for (int i = 0, n = getNumLodLevels(); i < n; i++)
		{
			Array meshes = getMeshes(i);
			for (int j = 0; j < meshes.size(); ++j)
			{
				Mesh mesh = (Mesh) meshes.get(j);
				for (int k = 0; k < mesh.geometries.size(); ++k)
					((GeometryData) mesh.geometries.get(k)).invalidateMaterial();
			}
		}
	}

	public final Animation removeAnimation(int index)
	{
		Animation animation;
		synchronized (animations)
		{
			animation = (Animation) this.animations.remove(index);
		}
		// The context is flagged even when nothing changes in the list.
		getAnimationContext().animationsChanged = true;
		return animation;
	}

	/**
	 * Removes by identity or equality as Array.remove does, and flags the context whether or not
	 * the animation was found.
	 */
	public final boolean removeAnimation(Animation animation)
	{
		boolean found;
		synchronized (animations)
		{
			found = this.animations.remove(animation);
		}
		getAnimationContext().animationsChanged = true;
		return found;
	}

	public final boolean removeChild(Model mesh)
	{
		return this.children.remove(mesh);
	}

	public final boolean removeMaterial(MaterialStandard material)
	{
		boolean result = this.materials.remove(material);
		if (result)
			onMaterialChanged();
		return result;
	}

	public final boolean removeMesh(int level, Mesh mesh)
	{
		Array meshes = getMeshes(level);
		return ((meshes == null) ? (false) : meshes.remove(mesh));
	}

	public final MorphMotion removeMorphMotion(int index)
	{
		return (MorphMotion) this.morphMotions.remove(index);
	}

	public final void removeMorphMotion(MorphMotion motion)
	{
		this.morphMotions.remove(motion);
	}

	public final void restartAnimations()
	{
		AnimGraph graph = getAnimationContext().getAnimGraph();
		if (graph != null)
			graph.resetTimelines();

		for (int i = 0; i < children.size(); ++i)
			((Model) children.get(i)).restartAnimations();
	}

	public final Array<Model> setChilds(Array<Model> value)
	{
		Array old = this.children;
		// A null argument installs an empty list so child loops never see null; the previous list
		// is returned.
		this.children = ((value == null) ? (new Array(0)) : (value));
		return old;
	}

	/**
	 * The recurse flag applies the same setting to every descendant.
	 */
	public final void setCullBackFace(boolean value, boolean recurse)
	{
		if (value)
			flags |= FLAG_CULL_BACK_FACE;
		else
			flags &= ~FLAG_CULL_BACK_FACE;
		if (recurse)
			for (int i = 0; i < children.size(); ++i)
				((Model) children.get(i)).setCullBackFace(value, true);
	}

	public final void setCullFrontFace(boolean value, boolean recurse)
	{
		if (value)
			flags |= FLAG_CULL_FRONT_FACE;
		else
			flags &= ~FLAG_CULL_FRONT_FACE;
		if (recurse)
			for (int i = 0; i < children.size(); ++i)
				((Model) children.get(i)).setCullFrontFace(value, true);
	}

	@Override
	public final void setCulled(boolean value)
	{
		// Only an actual change raises the cull-volume dirty bit, so repeated calls with the same
		// value keep the cache.
		if (((this.flags & FLAG_CULLED) != 0) != value)
		{
			if (value)
				this.flags |= FLAG_CULLED;
			else
				this.flags &= ~FLAG_CULLED;
			this.flags |= FLAG_UPDATE_CULL_VOLUME;
		}
	}

	public final void setDrawBoundingVolume(boolean value)
	{
		if (value)
			flags |= FLAG_DRAW_BOUNDING_VOLUME;
		else
			flags &= ~FLAG_DRAW_BOUNDING_VOLUME;
	}

	/**
	 * Only stored here; this class never reads it to pick a level.
	 */
	public final void setLodDistance(float value)
	{
		this.lodDistance = value;
	}

	/**
	 * Not range-checked here; getMeshes(lodLevel) in update and volume code needs an existing
	 * level.
	 */
	@Override
	public final void setLodLevel(int value)
	{
		this.lodLevel = value;
	}

	public final void setMaterials(Array value)
	{
		this.materials = value;
		this.onMaterialChanged();
	}

	/**
	 * Adding to, replacing in or removing from the level list. With 2 levels: level 2 with an
	 * array appends a third level, level 1 with null removes the last level, and level 0 with null
	 * or level 3 throws. Replacement and removal return the previous array; appending returns
	 * null.
	 */
	public final Array setMeshes(int lodLevel, Array meshes)
	{
		final int meshLevelCount = this.getNumLodLevels();
		if (lodLevel > meshLevelCount)
			throw new IllegalArgumentException();

		if (lodLevel == meshLevelCount)
		{
			if (meshes == null)
				throw new IllegalArgumentException();
			this.meshLevels.add(meshes);
			return null;
		}

		if (meshes == null)
		{
			// Only the last level can be removed, so levels stay contiguous.
			if (lodLevel != meshLevelCount - 1)
				throw new IllegalArgumentException();

			return (Array) this.meshLevels.remove(lodLevel);
		}

		return (Array) this.meshLevels.set(lodLevel, meshes);
	}

	@Override
	public final void setTransform(Transform transform)
	{
		if (transform != null)
		{
			// Wraps a single transform as a one-key KeyFrameTransform; null removes the key frames
			// and returns the node to identity.
			KeyFrame transforms = new KeyFrameTransform(1);
			transforms.insert(0, transform);
			setTransforms(transforms);
		}
		else
			setTransforms(null);
	}

	public final void setTransforms(KeyFrame value)
	{
		this.transforms = value;
		// Local change: the key range is reset and re-evaluated at the next update.
		this.markAnimationsChanged(true);
	}

	public final void setVisible(boolean value)
	{
		if ((((this.flags & FLAG_VISIBLE) != 0) != value))
		{
			if (value)
				this.flags |= FLAG_VISIBLE;
			else
				this.flags &= ~FLAG_VISIBLE;
			// Raises the visibility dirty bit, which makes updateState clear the visible and
			// non-culled cache variants.
			this.flags |= FLAG_UPDATE_VISIBILITY;
		}
	}

	@Override
	public final String toString()
	{
		// Falls back to the literal "null" for an unnamed model.
		return this.name == null ? "null" : this.name;
	}

	/**
	 * Applies a transform on top of the existing key frames. With no keys, a one-slot KeyFrame is
	 * created and the transform inserted; otherwise every key is combined through
	 * KeyFrameTransform.multiply.
	 */
	@Override
	public final void transform(Transform transform)
	{
		if (this.transforms == null)
			this.transforms = new KeyFrame(1);

		if (this.transforms.isEmpty())
			this.transforms.insert(0, transform);
		else
			KeyFrameTransform.multiply(this.transforms, transform, false);

		this.markAnimationsChanged(true);
	}

	/**
	 * Drops the asset references held by materials of this node and all descendants; meshes are
	 * not touched.
	 */
	public final void unreferenceAssets()
	{
		unreferenceMaterialAssets();

		for (int i = 0; i < children.size(); ++i)
		{
			Model mesh = (Model) (children.get(i));
			mesh.unreferenceAssets();
		}
	}

	/**
	 * Animations are advanced before state is consumed so that updateState sees the dirty bits the
	 * first pass raised. Only the first pass's result is returned.
	 */
	public final boolean update(long time)
	{
		// 1. prepare state
		final boolean result1 = updateAnimationsRecursive(time);

		// 2. update state
		updateState(null); // animation blending and skinning

		return result1;
	}

	/**
	 * Writes the layout that read expects for version 3: name, md3 flag, -1 marker, version byte,
	 * string table, mesh levels, children, materials, animations, skeleton flag and data, morphs,
	 * key frame count and data, flags.
	 */
	public final void write(ByteOutputStream out) throws IOException
	{
		// write name
		writeString(out, name);

		// write md3 flag
		writeBoolean(out, md3);

		// write version
		out.writeInt(IO_VERSION_X);
		// Writing a version below 3 would make read skip the string table that follows.
		final int ioVersion = 3;
		out.writeByte((byte) ioVersion);

		// Gathers every name that the section writers look up in the string table; a set keeps
		// each name once.
		Set<String> serials = new HashSet<String>();

		{
			// build material collection
			HashSet materialCollection = (HashSet) Utils.listMaterials(this, false);

			// serialize all standard-materials and textures
			for (Object object : materialCollection)
			{
				MaterialStandard standard = (MaterialStandard) object;
				serials.add(standard.getName());

				// serialize all textures, too
				for (Object mat : standard.getSurfaceDefault().getMapList())
				{
					Map map = (Map) mat;
					serials.add(map.getTextureName());
				}
			}
		}

		{
			// Material keys can be plain strings or AssetKeys; only their names go into the table.
			HashSet meshCollection = (HashSet) Utils.listMeshes(this, -1, false);
			HashSet geometries = (HashSet) Utils.listGeometryDatas(meshCollection);

			// serialize all material-keys
			for (Object geometry : geometries)
			{
				final GeometryData geom = (GeometryData) geometry;
				Object key = geom.getMaterialKey();
				if (key != null)
				{
					if (key.getClass() == String.class)
						serials.add((String) key);
					else if (key.getClass() == AssetKey.class)
						serials.add(((AssetKey) key).name);
				}
			}
		}

		// list serial-names of all animations and their morphs and store them
		for (Object object : animations)
		{
			// Both the animation name and its skeleton motion name are needed because read links
			// them by name.
			Animation anim = (Animation) object;
			serials.add(anim.name);
			serials.add(anim.skeletonMotion);

			for (String motion : (HashSet<String>) anim.morphMotions)
				serials.add(motion);
		}

		// list serial-names of all meshes and store them
		for (Object object : (HashSet) Utils.listMeshes(this, -1, false))
		{
			Mesh mesh = (Mesh) object;
			serials.add(mesh.name);
			// Names of linked joints and morph targets are also looked up by index when meshes are
			// written.
			serials.add(mesh.getLinkToJoint());

			for (GeometryData geometry : (Iterable<GeometryData>) mesh.getGeometries())
			{
				VertexData vertices = geometry.getVertices();
				if (vertices.hasMorphTargets())
				{
					serials.addAll(vertices.morphTargets.getTargetNames());
				}
			}
		}

		// list serial-names of all joint motions and joints and store them
		if (skeleton != null)
		{
			// The bind pose is included along with every motion, so all joint names appear in the
			// table.
			Array joints = new Array();
			joints.add(skeleton.getBindPose());
			for (int i = 0; i < skeleton.getNumMotions(); i++)
				joints.add(skeleton.getMotion(i));

			// bind-pose + motions
			for (Object object : joints)
			{
				JointMotion joint = (JointMotion) object;
				serials.add(joint.name);
				for (Object obj : joint.joints)
				{
					Joint jo = (Joint) obj;
					serials.add(jo.name);
				}
			}
		}

		// list serial-names of all morphs and store them
		for (Object object : morphMotions)
		{
			MorphMotion motion = (MorphMotion) object;
			serials.add(motion.getName());
			serials.addAll(motion.targetKeys.keySet());
		}

		// Null names are stored as a negative index rather than a table entry, so null must not be
		// in the set.
		serials.remove(null);
		String[] arr = new String[serials.size()];
		serials.toArray(arr);
		// The table order follows HashSet iteration, so the same model can produce a differently
		// ordered table on each write; indices are only meaningful within one file.
		Array strings = Array.of(arr);

		int num;

		// write strings array
		num = strings.size();
		// The string count, then each string in inline char form.
		out.writeInt(num);
		for (int i = 0; i < num; i++)
			writeString(out, (String) strings.get(i));

		// write meshes
		num = getNumLodLevels();
		out.writeInt(num);
		for (int i = 0; i < num; i++)
		{
			Array meshes = getMeshes(i);
			out.writeInt(meshes.size());
			for (Object object : meshes)
			{
				Mesh mesh = (Mesh) object;
				mesh.write(out, strings);
			}
		}

		// write childs
		num = children.size();
		// Each child writes itself fully, with its own header and string table.
		out.writeInt(num);
		for (Object mesh : children)
			((Model) mesh).write(out);

		// write material
		num = materials.size();
		out.writeInt(num);
		for (Object object : materials)
		{
			MaterialStandard mat = (MaterialStandard) object;
			mat.write(out, strings);
		}

		// write animations
		num = animations.size();
		out.writeInt(num);
		for (Object object : animations)
		{
			Animation anim = (Animation) object;
			anim.write(out, strings);
		}

		// write skeleton
		boolean skeletonExists = (this.skeleton != null);
		// A boolean tells read whether skeleton data follows.
		writeBoolean(out, skeletonExists);
		if (skeletonExists)
			Model.this.skeleton.write(out, strings);

		// write morphs
		num = 0 + morphMotions.size();
		out.writeInt(num);
		for (int i = 0; i < num; i++)
		{
			MorphMotion morph = (MorphMotion) morphMotions.get(i);
			morph.write(out, strings);
		}

		// write key frame
		num = (transforms == null ? 0 : transforms.size());
		// A zero count means no key frames, and read then leaves transforms null.
		out.writeInt(num);
		if (num > 0)
			KeyFrame.write(out, transforms, Transform.class);

		// write flags
		out.writeInt(flags);
	}

}

/*
 * Reduces a loaded model in place by running a fixed sequence of passes, most of them switched on
 * by bits in an int mask built from the flag constants. optimize runs the passes in a set order.
 * It prunes hidden parts, strips or bakes animation and transforms, and flattens the model tree.
 * It then trims vertex attributes, skin joints and animations, flattens mesh trees and merges
 * geometries that share a MergeKey. Last, it prunes empty nodes, adds tangents, precomputes
 * bounding volumes, trims unreferenced vertices and calls model.initialize. Most static helpers
 * recurse over every LOD level, each mesh subtree and each child model. The transform passes share
 * a set of vertex data met more than once, so that shared data is cloned rather than multiplied in
 * place.
 */
package com.ixledex.model.util;

import app.render.KeyFrameMergeRule;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFramePercent;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;
import com.ixledex.util.Array;
import com.ixledex.visibility.VolumeType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

/**
 * Apart from the nested helper classes, an instance holds only the optimizations mask. clone,
 * equals and hashCode therefore copy or compare that one int, and two optimizers with the same
 * flags behave the same in optimize.
 */
public final class Optimizer
{
	/**
	 * Remove unused material
	 */
	public static final int												REMOVE_UNUSED_MATERIAL		                                  = (1 << 2);

	/**
	 * Transform all vertices of all meshes
	 */
	public static final int												TRANSFORM_ALL		                                          = (1 << 1);

	/**
	 * Remove all animations
	 */
	public static final int												REMOVE_ANIMATION		                                      = (1 << 0);

	/**
	 * Flatten the model hierarchy.
	 */
	public static final int												FLATTEN_MODEL_HIERARCHY		                                = (1 << 3);

	/**
	 * Flatten the mesh hierarchy.
	 */
	public static final int												FLATTEN_MESH_HIERARCHY		                                = (1 << 4);

	/**
	 * Remove objects without geometry data
	 */
	public static final int												REMOVE_EMPTY_OBJECT		                                    = (1 << 6);

	/**
	 * Remove hidden objects
	 */
	public static final int												REMOVE_HIDDEN_OBJECT		                                  = (1 << 7);

	/**
	 * Merge mesh per material id
	 */
	public static final int												MERGE_MESH_PER_MATERIAL_ID		                            = (1 << 5);

	/**
	 * Remove unused vertex data
	 */
	public static final int												REMOVE_UNUSED_VERTEX_ATTRIBUTES		                        = (1 << 10);

	/**
	 * Remove advanced material maps
	 */
	public static final int												REMOVE_ADVANCED_MAPS		                                  = (1 << 8);

	/**
	 * Reference materials by string
	 */
	public static final int												USE_MATERIAL_STRING_REFERENCE                              = (1 << 21);

	/**
	 * Vertex cache optimization flag
	 */
	public static final int												OPTIMIZE_VERTEX_CACHE		                                  = (1 << 11);

	/**
	 * Remove maps that are not loaded
	 */
	public static final int												REMOVE_MAP_NOT_LOADED		                                  = (1 << 13);

	/**
	 * Merge duplicated materials
	 */
	public static final int												MERGE_DUPLICATED_MATERIALS	                                = (1 << 12);

	/**
	 * Animation compression, first bit
	 */
	public static final int												COMPRESS_ANIMATION_0		                                    = (1 << 14);
	/**
	 * Animation compression, second bit
	 */
	public static final int												COMPRESS_ANIMATION_1		                                    = (1 << 15);

	/**
	 * Remove unused shader vertex attributes
	 */
	public static final int												REMOVE_UNUSED_SHADER_VERTEX_ATTRIBUTES		                  = (1 << 20);

	/**
	 * Remove Unused skeleton attributes
	 */
	public static final int												REMOVE_UNUSED_SKELETON_ATTRIBUTES                           = (1 << 16);

	/**
	 * Remove morph targets
	 */
	public static final int												REMOVE_MORPH_TARGETS                                        = (1 << 19);


	/**
	 * Link meshes whose vertex data uses a single joint directly to that joint.
	 */
	public static final int												OPTIMIZE_VERTEX_DATA_WITH_ONE_JOINT                         = (1 << 17);

	/**
	 * Bake transforms of static meshes into their vertex data
	 */
	public static final int												TRANSFORM_STATIC_MESH                                        = (1 << 18);


	/**
	 * pre compute Bounding sphere
	 */
	public static final int												PRECOMPUTE_SPHERE                                            = (1 << 23);

	/**
	 * pre compute Bounding cylinder
	 */
	public static final int												PRECOMPUTE_CYLINDER                                          = (1 << 24);

	/**
	 * pre compute Bounding capsule
	 */
	public static final int												PRECOMPUTE_CAPSULE                                           = (1 << 25);

	/**
	 * pre compute Bounding box
	 */
	public static final int												PRECOMPUTE_BOX                                               = (1 << 22);




	/**
	 * Animation compression levels
	 */
	public final static int												ANIMATION_COMPRESSION_LEVEL_NONE                             = -1;
	/**
	 * Levels 1 to 3 are stored in the two COMPRESS_ANIMATION bits: level 1 sets only the first
	 * bit, level 2 only the second, and level 3 both; NONE clears both. The values 0, 1 and 2 are
	 * also handed to KeyFrameMergeRule as its level by sizeOfModel.
	 */
	public final static int												ANIMATION_COMPRESSION_LEVEL_1                                = 0;
	public final static int												ANIMATION_COMPRESSION_LEVEL_2                                = 1;
	public final static int												ANIMATION_COMPRESSION_LEVEL_3                                = 2;

	/**
	 * Starts at zero, so a freshly built Optimizer has no flag set. Even then, optimize still runs
	 * compressAnimations, sizeOfModel, removeUnusedAnimations and model.initialize, which no flag
	 * gates.
	 */
	private int															optimizations	                                              = 0;

	/**
	 * Sums what KeyFrame.compress returns for one frame. Every non-null frame is first passed a
	 * rule built with level -1, and then a second rule at compressLevel when that is zero or more.
	 * Example: with compressLevel 1, compress runs twice and both returns are added; with -1 it
	 * runs once. A null frame counts as zero.
	 */
	private static int sizeOfKeyFrame(KeyFrame frame, int compressLevel)
	{
		int size = 0;
		if (frame != null)
		{
			size += frame.compress(createCompressorRule(-1));
			if (compressLevel>=0) size += frame.compress(createCompressorRule(compressLevel));
		}
		return size;
	}

	private static final int sizeOfMesh(Mesh mesh, int compressLevel)
	{
		// The mesh's own transform keys are counted first, then each child subtree is added
		// recursively.
		int size = sizeOfKeyFrame(mesh.getTransforms(), compressLevel);
		for(Mesh child:mesh.getChilds())
			size += sizeOfMesh(child, compressLevel);
		return size;
	}

	/**
	 * Besides summing sizes over model transforms, skeleton joints, morph motions, every LOD mesh
	 * and child models, this pass also changes key types. After it runs, each visited joint holds
	 * a KeyFrameTransform and each morph target key is a KeyFramePercent. The size is taken on
	 * each frame before its type is changed.
	 */
	private static final int sizeOfModel(Model model, int compressLevel)
	{
		int i, l, n;
		int size = sizeOfKeyFrame(model.getTransforms(), compressLevel);
		if (model.skeleton != null)
		{
			Skeleton skel = model.skeleton;
			// motion -1 stands for the bind pose
			for(int a=-1, an=skel.getNumMotions(); a<an; a++)
			{
				// Index -1 selects the bind pose, so its joints go through the same sizing and
				// conversion as each motion's joints.
				for(Joint joint:(a<0?skel.getBindPose():skel.getMotion(a)).joints)
				{
					size += sizeOfKeyFrame(joint.keys, compressLevel);
					// A joint key that is not already a KeyFrameTransform is copied into a new one
					// with set, and that copy replaces the joint's keys.
					if (!(joint.keys instanceof KeyFrameTransform))
					{
						KeyFrameTransform trs = new KeyFrameTransform();
						trs.set(joint.keys);
						joint.keys = trs;
					}
				}
			}
		}
		for(i=0, n=model.getNumMorphMotions(); i<n; i++)
		{
			MorphMotion mMotion = model.getMorphMotion(i);
			// Converted frames are collected in a separate map and swapped in after the loop, so
			// the entry set being iterated is never changed mid-loop.
			HashMap<String, KeyFrame> nKeys = new HashMap<String, KeyFrame>();
			int nSize = 0;
			for(Map.Entry<String, KeyFrame> kt:mMotion.targetKeys.entrySet())
			{
				String targetName = kt.getKey();
				KeyFrame keyFrame = kt.getValue();
				nSize += sizeOfKeyFrame(keyFrame, compressLevel);
				if (!(keyFrame instanceof KeyFramePercent))
				{
					KeyFramePercent percent = new KeyFramePercent();
					percent.set(keyFrame);
					keyFrame = percent;
				}
				nKeys.put(targetName, keyFrame);
			}
			// clear and putAll keep the same targetKeys map instance while replacing all of its
			// values.
			mMotion.targetKeys.clear();
			mMotion.targetKeys.putAll(nKeys);
			size += nSize;
		}
		for(l=0; l<model.getNumLodLevels(); l++)
		{
			Array<Mesh> meshes = model.getMeshes(l);
			for(Mesh m:meshes)
				size += sizeOfMesh(m, compressLevel);
		}
		for(Model c:model.getChilds())
			size += sizeOfModel(c, compressLevel);
		return size;
	}

	private static final KeyFrame.ICompressorRule createCompressorRule(int level)
	{
		// Each call builds a fresh rule; level -1 is the base rule that sizeOfKeyFrame applies to
		// every frame.
		return new KeyFrameMergeRule(level);
	}
	
	/**
	 * Children with transform keys or the md3 flag stay as children after being flattened
	 * themselves. For other children the meshes move into this model at the same level index and
	 * their remaining child models become children of this model; no transform is applied to them.
	 */
	private static Model flattenModel(Model model)
	{
		Model mData;
		KeyFrame keys;
		// setChilds(null) detaches the child list, and its returned value is iterated. Children
		// are then re-added one by one through addChild instead of being edited in the list being
		// walked.
		Array<Model> childs = model.setChilds(null);
		for(Model child:childs)
		{
			// Children are flattened depth-first, so a child has already absorbed its own plain
			// descendants before this model decides whether to absorb the child.
			mData = flattenModel(child);
			keys = mData.getTransforms();
			if (mData.md3 || (keys!=null && !keys.isEmpty()))
			{
				model.addChild(mData);
			}
			else
			{
				// Meshes keep their LOD level index: a child's level 2 meshes are added to this
				// model's level 2.
				for(int i=0, n=mData.getNumLodLevels(); i<n; i++)
				{
					Array<Mesh> meshes = mData.getMeshes(i);
					for(Mesh m:meshes)
						model.addMesh(i, m);
				}
				// The absorbed child's own children, which are the ones kept because they have
				// keys or the md3 flag, are lifted to this model.
				for(Model c:mData.setChilds(null))
					model.addChild(c);
			}
		}
		return model;
	}

	/**
	 * Base profile used by getBestOptions. It leaves hidden-object removal, unloaded-map removal,
	 * advanced-map removal, morph-target removal, the shader attribute flag and all
	 * bounding-volume flags off. Removing animation and transforming all vertices are added only
	 * for non-animated models.
	 */
	private static final Optimizer createBestOptimizer()
	{
		Optimizer optimizer = new Optimizer();
		optimizer.setAnimationCompressionLevel(ANIMATION_COMPRESSION_LEVEL_NONE);
		optimizer.setUseMaterialStringReference(true);
		optimizer.setRemoveUnusedMaterial(true);
		optimizer.setMergeDuplicatedMaterials(true);
		optimizer.setRemoveUnusedVertexAttributes(true);
		optimizer.setRemoveUnusedSkeletonAttributes(true);
		optimizer.setOptimizeVertexDataWithOneJoint(true);
		optimizer.setFlattenModelHierarchy(true);
		optimizer.setFlattenMeshHierarchy(true);
		optimizer.setMergeMeshPerMaterialId(true);
		optimizer.setRemoveEmptyObject(true);
		optimizer.setOptimizeVertexCache(true);
		optimizer.setTransformMesh(true);
		return optimizer;
	}

	/**
	 * Removes the scale from each key whose scale lies within 0.01 of (1,1,1). Example: scale
	 * (1.004, 0.998, 1) is about 0.0045 away and is dropped, while (1.02, 1, 1) is 0.02 away and
	 * is kept. Each value is cast to Transform, so the frame must hold Transform values.
	 * setValueAt writes back every key that has a scale, whether or not it was dropped.
	 */
	private static void removeUnitScales(KeyFrame frame)
	{
		Vec3 scale = new Vec3();
		for(int k=0, c=frame.size(); k<c; k++)
		{
			Transform t = (Transform) frame.getValueAt(k);
			if (t.hasScale())
			{
				t.getScale(scale);
				if (scale.distance(Vec3.one)<0.01f)
				{
					t.setScale(null);
				}
				frame.setValueAt(k, t);
			}
		}
	}

	/**
	 * Freezes one mesh subtree at its current pose. Transform keys shrink to one key holding the
	 * current transform, or are removed when that transform is identity. Vertex morph animation is
	 * blended to the current frame, and morph targets and skin are dropped from each geometry.
	 */
	private static final void bakeMeshTransform(Mesh mesh)
	{
		KeyFrame keys = mesh.getTransforms();
		Array<GeometryData> gDatas;
		if (keys!=null)
		{
			Transform bind = new Transform();
			mesh.getTransform(bind);
			if (!bind.isIdentity())
			{
				// The existing key list is reused: it is emptied and given a single key at index
				// 0, so the mesh keeps a constant non-identity transform.
				keys.clear();
				keys.insert(0, bind);
				mesh.onAnimationChanged();
			}
			else mesh.setTransforms(null);
		}
		gDatas = mesh.getGeometries();
		for(int i=0, n=gDatas.size(); i<n; i++)
		{
			GeometryData geom = gDatas.get(i);
			boolean updated = false;
			// For morph animation, the two key vertex datas around the current time are blended at
			// range.getT(). The geometry is then replaced in the list by one built on the blended
			// data, and the checks below run on that new geometry.
			if (geom.getVertices().hasMorphing())
			{
				KeyRange range = geom.getVertexDataRange();
				VertexData vData1 = (VertexData)range.getPrevious();
				VertexData vData2 = (VertexData)range.getNext();
				vData1 = vData1.interpolate(vData1, vData2, range.getT());
				geom = geom.with(vData1);
				gDatas.set(i, geom);
			}
			if (geom.getVertices().hasMorphTargets())
			{
				geom.getVertices().morphTargets = null;
				updated = true;
			}
			if (geom.getVertices().hasSkinning())
			{
				geom.getVertices().skin = null;
				updated = true;
			}
			// Only clearing morph targets or skin triggers onVerticesChanged here; the morph blend
			// above swaps in a new geometry without setting updated.
			if (updated)
			{
				geom.onVerticesChanged(true);
			}
		}
		for(Mesh m:mesh.getChilds())
		{
			bakeMeshTransform(m);
		}
	}

	/**
	 * Pushes the parent matrix down one mesh subtree. A mesh with more than one transform key
	 * keeps its animation: the parent matrix is multiplied into every key, and its children are
	 * not visited because they stay relative to it. Otherwise the parent matrix and the mesh's own
	 * transform are combined and baked into each geometry's vertices. The keys are removed, and
	 * the combined matrix is passed on to every child.
	 */
	private static final void applyMeshTransform(Mesh mesh, Mat4x4 mat, HashSet<VertexData> visible)
	{
		int i, n;
		boolean hasChanged = true;
		Mat4x4 m4x4 = new Mat4x4(), m4x4_2 = m4x4;
		KeyFrame tRef = mesh.getTransforms();
		if (tRef!=null && tRef.size()>1)
		{
			if (mat!=null)
			{
				KeyFrameTransform.multiply(tRef, mat, false);
			}
			else hasChanged = false;
		}
		else
		{
			// mat is null at the top of a walk, as freezeMeshTransform and the root call of
			// applyModelTransform show, so then only the mesh's own transform counts. hasChanged
			// is true only when the mesh had keys to remove.
			m4x4_2 = Transform.multiply(m4x4, mat, mesh.getTransform(new Transform())); 
			hasChanged = tRef!=null;
			mesh.setTransforms(null);
			// When the combined matrix comes back null, no vertices are multiplied, and the
			// children below receive null as their parent matrix.
			if (m4x4_2 != null)
			{
				Array<GeometryData> gDatas = mesh.getGeometries();
				for(i=0, n=gDatas.size(); i<n; i++)
				{
					GeometryData gData = gDatas.get(i);
					VertexData vData = gData.getVertices();
					// shared vertex data is copied so other geometries keep their own
					boolean isShared = visible.contains(vData);
					if (isShared)
					{
						vData = vData.clone();
					}
					// The multiply result decides whether the geometry is notified of changed
					// vertices. Data that is not shared is changed in place.
					if (vData.multiply(m4x4_2))
					{
						gData.onVerticesChanged(true);
					}
					// A cloned copy is installed with gData.with. Because the visible set is fixed
					// for the whole walk, every geometry using a shared vertex data gets its own
					// transformed clone, and the original is not multiplied.
					if (isShared)
					{
						gDatas.set(i, gData.with(vData));
					}
				}
			}
			for(Mesh m:mesh.getChilds())
			{
				applyMeshTransform(m, m4x4_2, visible);
			}
		}
		if (hasChanged)
		{
			mesh.onAnimationChanged();
		}
	}

	/**
	 * Bakes a mesh's own transform into its vertices with no parent matrix, whatever its key
	 * count; bakeStaticMeshes calls it only for meshes that isStaticMesh accepts. Its children
	 * then go through applyMeshTransform with this mesh's matrix. A child with several keys
	 * therefore keeps its animation, with the matrix multiplied into each key.
	 */
	private static final void freezeMeshTransform(Mesh mesh, HashSet<VertexData> visible)
	{
		int i, n;
		boolean hasChanged = true;
		Mat4x4 m4x4 = new Mat4x4(), m4x4_2 = m4x4;
		KeyFrame tRef = mesh.getTransforms();
		m4x4_2 = Transform.multiply(m4x4, null, mesh.getTransform(new Transform())); 
		hasChanged = tRef!=null;
		mesh.setTransforms(null);
		if (m4x4_2 != null)
		{
			Array<GeometryData> gDatas = mesh.getGeometries();
			for(i=0, n=gDatas.size(); i<n; i++)
			{
				GeometryData gData = gDatas.get(i);
				VertexData vData = gData.getVertices();
				boolean isShared = visible.contains(vData);
				if (isShared)
				{
					vData = vData.clone();
				}
				if (vData.multiply(m4x4_2))
				{
					gData.onVerticesChanged(true);
				}
				if (isShared)
				{
					gDatas.set(i, gData.with(vData));
				}
			}
		}
		for(Mesh m:mesh.getChilds())
		{
			applyMeshTransform(m, m4x4_2, visible);
		}
		if (hasChanged)
		{
			mesh.onAnimationChanged();
		}
	}

	/**
	 * Adds to {@code visible} every vertex data met more than once in the mesh hierarchy;
	 * {@code invisible} collects all vertex data met.
	 * @param mesh
	 * @param visible
	 * @param invisible
	 */
	private static final void collectSharedVertexDataInMesh(Mesh mesh, HashSet<VertexData> visible, HashSet<VertexData> invisible)
	{
		for(GeometryData gData:mesh.getGeometries())
		{
			VertexData vData = gData.getVertices();
			// Example: a vertex data used by three geometries enters invisible on the first visit
			// and visible on the second; the third visit adds nothing new to the set.
			if (invisible.contains(vData))
			{
				visible.add(vData);
			}
			else invisible.add(vData);
		}
		for(Mesh m:mesh.getChilds())
		{
			collectSharedVertexDataInMesh(m, visible, invisible);
		}
	}

	/**
	 * Collapses all animation of a model tree to the current pose. Model keys shrink to one key or
	 * vanish when they are identity. Every LOD mesh is baked by bakeMeshTransform, the active
	 * animation is cleared, every animation entry is removed, and Utils.removeMotions runs before
	 * the children are handled.
	 */
	private static final void stripAnimation(Model model)
	{
		Array<Mesh> meshes;
		KeyFrame tRef = model.getTransforms();
		if (tRef!=null)
		{
				Transform bind = new Transform();
				model.getTransform(bind);
				if (!bind.isIdentity())
				{
					// As in bakeMeshTransform, the key list is reused and holds only the current
					// transform afterwards.
					tRef.clear();
					tRef.insert(0, bind);
					model.onAnimationChanged();
				}
				else model.setTransforms(null);
		}
		for(int k=0, n=model.getNumLodLevels(); k<n; k++)
		{
			meshes = model.getMeshes(k);
			for(Mesh m:meshes)
			{
				bakeMeshTransform(m);
			}
		}
		model.getAnimationContext().setAnimation(null);
		// Index 0 is removed until the count reaches zero, which empties the list however
		// removeAnimation shifts later entries.
		while(model.getNumAnimations()>0)
		{
			model.removeAnimation(0);
		}
		//remove Motions
		Utils.removeMotions(model);
		for(Model child:model.getChilds())
			stripAnimation(child);
	}

	/**
	 * Pushes a parent matrix through a model tree in one of three ways. A model with more than one
	 * key keeps its animation, with p_mat multiplied into every key; its meshes and children are
	 * left alone. A model that is not md3 has its transform combined with p_mat and baked into its
	 * skeleton, meshes and children, and its keys are removed. An md3 model is handled by the last
	 * branch.
	 */
	private static final void applyModelTransform(Model model, Mat4x4 p_mat, HashSet<VertexData> visible)
	{
		int l;
		boolean hasChanged = true;
		Mat4x4 m4x4 = new Mat4x4(), m4x4_2 = m4x4;
		Transform bind = new Transform();
		KeyFrame tRef = model.getTransforms();
		if (tRef!=null && tRef.size()>1)
		{
				if (p_mat!=null)
				{
					for(KeyData kData:tRef)
					{
						Transform t = (Transform) kData.value;
						m4x4_2 = Transform.multiply(m4x4, p_mat, t);
						// setMatrix turns the product back into a Transform held in bind, and
						// t.set copies it into the key object in place, so the key list itself is
						// not rebuilt.
						t.set(bind.setMatrix(m4x4_2));
					}
				}
				else hasChanged = false;
		}
		else if (!model.md3)
		{
			m4x4_2 = Transform.multiply(m4x4, p_mat, model.getTransform(bind)); 
			model.setTransforms(null);
			// hasChanged stays true when the skeleton was transformed. Otherwise it is true only
			// if the model had keys to remove.
			if (m4x4_2 != null && model.skeleton!=null)
			{
				model.skeleton.transform(m4x4_2);
			}
			else hasChanged = tRef!=null;
			for(l=0; l<model.getNumLodLevels(); l++)
			{
				Array<Mesh> meshes = model.getMeshes(l);
				for(Mesh m:meshes)
					applyMeshTransform(m, m4x4_2, visible);
			}
			for(Model child:model.getChilds())
			{
				applyModelTransform(child, m4x4_2, visible);
			}
		}
		else if (p_mat!=null)
		{
			// For an md3 model with a parent matrix, only the first key is folded into the parent
			// matrix and the keys are removed. The meshes are then baked with the result. Children
			// are not recursed; each child's keys are pre-multiplied instead.
			if (tRef!=null && tRef.size()>0)
			{
				KeyFrame tRef1 = tRef;
				m4x4_2 = Transform.multiply(new Mat4x4(), p_mat, ((Transform)tRef1.getValueAt(0)));
				p_mat = m4x4_2;
				model.setTransforms(null);
			}
			for(l=0; l<model.getNumLodLevels(); l++)
			{
				Array<Mesh> meshes = model.getMeshes(l);
				for(Mesh m:meshes)
					applyMeshTransform(m, p_mat, visible);
			}
			for(Model me:model.getChilds())
			{
				// Every child of an md3 model needs a non-null key list here, because the for-each
				// reads getTransforms() directly.
				for(KeyData kData:me.getTransforms())
				{
					Transform t = (Transform) kData.value;
					m4x4_2 = Transform.multiply(m4x4, p_mat, t);
					t.set(bind.setMatrix(m4x4_2));
				}
			}
		}
		else hasChanged = false;
		if (hasChanged)
		{
			model.onAnimationChanged();
		}
	}

	/**
	 * Turns on tangents for geometries whose material has any surface with a normal or height map.
	 * The flag array is indexed like the geometry list, so tangents[i] belongs to geometry i.
	 * useTangents is called only when at least one entry is true, and child meshes are handled
	 * recursively.
	 */
	private static void enableMeshTangents(Model model, Mesh mesh)
	{
		int n;
		boolean[] tangents = new boolean[n = mesh.getNumGeometries()];
		Array<GeometryData> gDatas = mesh.getGeometries();
		boolean hasTangents = false;
		for(int i=0; i<n; i++)
		{
			GeometryData gData = gDatas.get(i);
			IMaterial material = model.getMaterial(gData.getMaterialKey());
			if (material!=null)
			{
				for(ISurface surface:material.getSurfaces())
				{
					MapList mapList = surface.getMapList();
					if (mapList.get(MapType.Normal)!=null ||
							mapList.get(MapType.Height)!=null)
					{
						tangents[i] = true;
						hasTangents = true;
					}
				}
			}
		}
		if (hasTangents)
		{
			mesh.useTangents(tangents);
		}
		for(Mesh m:mesh.getChilds())
			enableMeshTangents(model, m);
	}
	
	/**
	 * Drops vertex arrays that the material does not need, from the base vertex data and from
	 * every morph frame and morph target. Texture coordinates go when no surface has a non-empty
	 * map list. Second coordinates go when no surface has a lightmap. Normals, colors and tangents
	 * go by the material and shader checks below.
	 */
	private static void stripUnusedVertexAttributes(Model model, Mesh mesh, boolean removeAlsoAttributeNotInUse)
	{
		for(GeometryData gData:mesh.getGeometries())
		{
			VertexData vData = gData.getVertices();
			IMaterial material = model.getMaterial(gData.getMaterialKey());
			IMaterial gMat = gData.getMaterial();
			ISurface gSurface;
			// The shader comes from the geometry's own material surface named "surface", with -1
			// passed; it is null when either the material or that surface is missing.
			Shader shader = (gMat!=null && (gSurface=gMat.getSurface("surface"))!=null)?gSurface.getSurfaceShader(gData, -1):null;
			boolean hasChanged = false;
			int flag;
			int flags = 0, lmFlags = 0;
			boolean isNormalInput=true;
			boolean isColorInput=true;
			boolean isTangentInput=true;
			boolean hasNoNormal = true;
			boolean hasNoColor = true;
			boolean hasNoTangent = true;
			if (material!=null)
			{
				for(ISurface surface:material.getSurfaces())
				{
					MapList mapList = surface.getMapList();
					// Example: a material with one empty surface and one surface holding a diffuse
					// map gives flags 1, so texCoords stay. A null material leaves flags 0, so
					// texCoords are removed.
					flags |= mapList.isEmpty()?0:1;
					flag = mapList.get(MapType.Lightmap)!=null?1:0;
					lmFlags |= flag;
				}
			}
			if (flags==0)
			{
				hasChanged |= vData.texCoords!=null;
				vData.texCoords = null;
				if (vData.hasMorphing())
				{
					for(VertexData vData2:vData.morph.getFrameVertexDatas())
					{
						hasChanged |= vData2.texCoords!=null;
						vData2.texCoords = null;
					}
				}
				if (vData.hasMorphTargets())
				{
					for(VertexData vData2:vData.morphTargets.getTargetVertexDatas())
					{
						hasChanged |= vData2.texCoords!=null;
						vData2.texCoords = null;
					}
				}
			}
			if (lmFlags==0)
			{
				hasChanged |= vData.texCoords2!=null;
				vData.texCoords2 = null;
				if (vData.hasMorphing())
				{
					for(VertexData vData2:vData.morph.getFrameVertexDatas())
					{
						hasChanged |= vData2.texCoords2!=null;
						vData2.texCoords2 = null;
					}
				}
				if (vData.hasMorphTargets())
				{
					for(VertexData vData2:vData.morphTargets.getTargetVertexDatas())
					{
						hasChanged |= vData2.texCoords2!=null;
						vData2.texCoords2 = null;
					}
				}
			}
			// getClass() must match exactly, so subclasses of MaterialStandard or Material fall
			// into the final else, where all three attributes are candidates.
			MaterialStandard mStd = material!=null && material.getClass() == MaterialStandard.class?(MaterialStandard) material:null;
			Material mCus = material!=null && material.getClass() == Material.class?(Material) material:null;
			if (mStd!=null)
			{
				// isNormalInput, isColorInput and isTangentInput end up true when the material
				// does not need that attribute. A standard material needs normals only when its
				// default surface receives light, and it never needs colors or tangents.
				isNormalInput = !mStd.getSurfaceDefault().isReceiveLight();
				isTangentInput = isColorInput = true;
			}
			else if (mCus!=null)
			{
				isNormalInput = isColorInput = isTangentInput = true;
				for(ISurface surface:mCus.getSurfaces())
				{
					MaterialShader matShader = surface.getShader();
					if (matShader!=null)
					{
						// The &= across surfaces means a single surface shader with the input
						// active is enough to keep that attribute.
						isNormalInput &= !matShader.isInputActive(ShaderIn.normal);
						isColorInput &= !matShader.isInputActive(ShaderIn.color);
						isTangentInput &= !matShader.isInputActive(ShaderIn.tangent);
					}
				}
			}
			else
			{
				isNormalInput = isColorInput = isTangentInput = true;
			}
			hasNoNormal = isNormalInput;
			hasNoColor = isColorInput;
			hasNoTangent = isTangentInput;
			if (shader!=null)
			{
				// When a shader exists, it must also lack a location for the attribute (a negative
				// result) before the attribute can go; either check can keep it.
				hasNoNormal &= shader.getAttributeLocation(ShaderIn.normal)<0;
				hasNoColor &= shader.getAttributeLocation(ShaderIn.color)<0;
				hasNoTangent &= shader.getAttributeLocation(ShaderIn.tangent)<0;
			}
			// Without a shader, normals, colors and tangents are removed only when
			// removeAlsoAttributeNotInUse is set. optimize passes the
			// REMOVE_UNUSED_SHADER_VERTEX_ATTRIBUTES flag for it.
			if (removeAlsoAttributeNotInUse || shader!=null)
			{
				if (hasNoNormal)
				{
					hasChanged |= vData.normals!=null;
					vData.normals = null;
					if (vData.hasMorphing())
					{
						for(VertexData vData2:vData.morph.getFrameVertexDatas())
						{
							hasChanged |= vData2.normals!=null;
							vData2.normals = null;
						}
					}
					if (vData.hasMorphTargets())
					{
						for(VertexData vData2:vData.morphTargets.getTargetVertexDatas())
						{
							hasChanged |= vData2.normals!=null;
							vData2.normals = null;
						}
					}
				}
				if (hasNoColor)
				{
					hasChanged |= vData.colors!=null;
					vData.colors = null;
					if (vData.hasMorphing())
					{
						for(VertexData vData2:vData.morph.getFrameVertexDatas())
						{
							hasChanged |= vData2.colors!=null;
							vData2.colors = null;
						}
					}
					if (vData.hasMorphTargets())
					{
						for(VertexData vData2:vData.morphTargets.getTargetVertexDatas())
						{
							hasChanged |= vData2.colors!=null;
							vData2.colors = null;
						}
					}
				}
				if (hasNoTangent)
				{
					hasChanged |= vData.tangents!=null;
					vData.tangents = null;
					if (vData.hasMorphing())
					{
						for(VertexData vData2:vData.morph.getFrameVertexDatas())
						{
							hasChanged |= vData2.tangents!=null;
							vData2.tangents = null;
						}
					}
					if (vData.hasMorphTargets())
					{
						for(VertexData vData2:vData.morphTargets.getTargetVertexDatas())
						{
							hasChanged |= vData2.tangents!=null;
							vData2.tangents = null;
						}
					}
				}
			}
			// The geometry is notified once, and only if at least one array was non-null before
			// being cleared.
			if (hasChanged)
			{
				gData.onVerticesChanged(false);
			}
		}
		for(Mesh m:mesh.getChilds())
			stripUnusedVertexAttributes(model, m, removeAlsoAttributeNotInUse);
	}

	/**
	 * Adds to {@code visible} every vertex data met more than once in the model hierarchy;
	 * {@code invisible} collects all vertex data met.
	 * @param model
	 * @param visible
	 * @param invisible
	 */
	private static final void collectSharedVertexDataInModel(Model model, HashSet<VertexData> visible, HashSet<VertexData> invisible)
	{
		for(int i=0, n=model.getNumLodLevels(); i<n; i++)
		{
			Array<Mesh> meshes = model.getMeshes(i);
			for(Mesh m:meshes)
			{
				collectSharedVertexDataInMesh(m, visible, invisible);
			}
		}
		for(Model child:model.getChilds())
		{
			collectSharedVertexDataInModel(child, visible, invisible);
		}
	}

	/**
	 * Remove vertex attributes that the materials do not use
	 * @param model
	 */
	private static void stripUnusedAttributes(Model model, boolean removeAlsoAttributeNotInUse)
	{
		for(int i=0, n=model.getNumLodLevels(); i<n; i++)
		{
			Array<Mesh> meshes = model.getMeshes(i);
			for(Mesh m:meshes)
				stripUnusedVertexAttributes(model, m, removeAlsoAttributeNotInUse);
		}
		for(Model child:model.getChilds())
			stripUnusedAttributes(child, removeAlsoAttributeNotInUse);
	}



	/**
	 * Removes skinning where one joint or none drives the vertices. Children are handled first.
	 * For each skinned geometry the joints with a positive weight in any of the four slots are
	 * collected. If the whole mesh uses at most one joint, its skin is dropped and the mesh links
	 * to that joint. Otherwise geometries driven by one joint or none move into new child meshes.
	 */
	private static void splitMeshBySkinJoints(Skeleton skel, Mesh mesh)
	{
		for(Mesh m : mesh.getChilds())
		{
			splitMeshBySkinJoints(skel, m);
		}
		HashSet<Integer> allJoints = new HashSet<Integer>();
		HashMap<Integer, Array<GeometryData>> gDatasToDelete = new HashMap<Integer, Array<GeometryData>>();
		for(GeometryData gData:mesh.getGeometries())
		{
			VertexData vData = gData.getVertices();
			if (vData.hasSkinning())
			{
				HashSet<Integer> joints = new HashSet<Integer>();
				for(int i=0, n=vData.skin.skinVertices.length; i<n; i++)
				{
					for(int j=0; j<4; j++)
					{
						if (vData.skin.skinVertices.getWeight(i, j)>0) 
						{
							joints.add(vData.skin.skinVertices.getMatrixID(i,j));
						}
					}
				}
				allJoints.addAll(joints);
				// Only sets of size 0 or 1 are grouped; a geometry driven by two or more joints
				// keeps its skin and stays in the mesh. Geometries with no positive weight are
				// grouped under key -1.
				switch(joints.size())
				{
				case 0:
				case 1:
					int ijoint = joints.size()==0?-1:joints.iterator().next();
					Array<GeometryData> gDatas = gDatasToDelete.get(ijoint);
					if (gDatas == null)
					{
						gDatas = new Array<GeometryData>();
						gDatasToDelete.put(ijoint, gDatas);
					}
					gDatas.add(gData);
				}
			}
		}
		int numJoints = allJoints.size();
		switch(numJoints)
		{
		// Skin is cleared on every geometry of the mesh, skinned or not, and each is notified.
		case 0:
		case 1:
			Array<GeometryData> gDatas = mesh.getGeometries();
			for(GeometryData gData:gDatas)
			{
				gData.getVertices().skin = null;
				gData.onVerticesChanged(true);
			}
			if (numJoints==1)
			{
				int jointID = allJoints.iterator().next();
				// The joint index from the skin data indexes the bind pose joints, and the link is
				// stored by joint name.
				mesh.setLinkToJoint(skel.getBindPose().joints[jointID].getName());
			}
			break;
		default:
			// Example: geometry A uses joint {3}, B uses {3, 5}, and C has no positive weight.
			// allJoints is then {3, 5}. A moves to a child "jointlink-3" linked to joint 3, and C
			// moves to "jointlink--1" with no link. B stays skinned in the mesh.
			if (gDatasToDelete.size()>0)
			{
				Mesh child;
				for(Map.Entry<Integer, Array<GeometryData>> entry : gDatasToDelete.entrySet())
				{
					int jointID = entry.getKey();
					child = new Mesh();
					child.name = "jointlink-"+jointID;
					for(GeometryData gData:entry.getValue())
					{
						mesh.removeGeometry(gData);
						child.addGeometry(gData);
						gData.getVertices().skin = null;
						gData.onVerticesChanged(true);
					}
					mesh.addChild(child);
					if (jointID >= 0)
					{
						child.setLinkToJoint(skel.getBindPose().joints[jointID].getName());
					}	
				}
			}
			break;
		}
	}

	/**
	 * Pools geometries from meshes without transform keys, skipping any with morphing or morph
	 * targets, and groups them by MergeKey. Each group becomes one new mesh appended to the same
	 * list: it keeps the lone geometry when the group has one member, or holds the merged geometry
	 * otherwise. The source meshes stay in the list, possibly empty, for pruneEmptyModel to
	 * remove.
	 */
	private static void mergeGeometriesByKey(Array<Mesh> meshes)
	{
		if (!meshes.isEmpty())
		{
			GeometryMerger merger = new GeometryMerger();
			for(Mesh mesh:meshes)
			{
				KeyFrame keys = mesh.getTransforms();
				boolean tIsIdentity = keys==null || keys.isEmpty();
				if (tIsIdentity)
				{
					// Counted before any removal, so a source mesh's name is carried over only if
					// it held exactly one geometry to begin with.
					boolean canUsedMeshName = mesh.getNumGeometries()==1;
					Array<GeometryData> geometries = mesh.getGeometries();
					// Walked backwards because removeGeometry shrinks the list being indexed.
					for(int i=geometries.size()-1; i>=0; i--)
					{
						GeometryData gData = geometries.get(i);
						FaceData fData = gData.getFaceData();
						VertexData vData = fData.getVertices();
						if (!vData.hasMorphing() && !vData.hasMorphTargets())
						{
							String meshName = canUsedMeshName?mesh.name:null;
							String joinJoint = mesh.getLinkToJoint();
							Object mKey = gData.getMaterialKey();
							VertexData vData1 = gData.getVertices();
							boolean hasTexCoord = vData1.hasTexCoords();
							boolean hasTexCoord2 = vData1.hasTexCoords2();
							boolean hasNormal = vData1.hasNormals();
							boolean hasSkinning = vData1.hasSkinning();
							MergeKey mergeKey = new MergeKey(mKey, hasTexCoord, hasTexCoord2, hasNormal, hasSkinning, fData.tangentOrientation, joinJoint);
							Array<NamedGeometry> groups = merger.groups.get(mergeKey);
							if (groups == null)
							{
								groups = new Array<Optimizer.NamedGeometry>();
								merger.groups.put(mergeKey, groups);
							}
							groups.add(new NamedGeometry(meshName, gData));
							mesh.removeGeometry(gData);
						}	
					}	
				}
			}
			for(Map.Entry<MergeKey, Array<NamedGeometry>> group:merger.groups.entrySet())
			{
				MergeKey mergeKey = group.getKey();
				Array<NamedGeometry> gList = group.getValue();
				NamedGeometry gData = gList.get(0);
				Mesh mesh = new Mesh();
				// The counter starts at zero for each call, so names such as merged-0 restart per
				// mesh list, and HashMap iteration order decides which group gets which number.
				mesh.name = "merged-"+(merger.mergeCounter++);
				mesh.setLinkToJoint(mergeKey.linkToJoint);
				GeometryData geometry;
				if (gList.size() == 1)
				{
					if (gData.name != null)
					{
						mesh.name = gData.name;
					}
					geometry = gData.geometry;
				}
				else
				{
					geometry = GeometryMerger.mergeGeometries(gList, mergeKey);
				}
				mesh.addGeometry(geometry);
				meshes.add(mesh);
			}		
		}
		// Recursion covers the children of every mesh in the list, including the new merged
		// meshes, which have none.
		for(Mesh m:meshes)
		{
			mergeGeometriesByKey(m.getChilds());
		}
	}

	/**
	 * Rebuilds a mesh subtree into out. Each child is flattened into this mesh's emptied child
	 * list. If this mesh has children and no keys, those children are lifted into out and empty
	 * subtrees are dropped. A mesh with keys keeps its flattened descendants as direct children.
	 * Example: A, then keyed B, then C, then D gives out = [B, A], with B holding [D, C].
	 */
	private static final void flattenMeshInto(Array<Mesh> out, Mesh mesh)
	{
		for(Mesh m: mesh.setChilds(null))
			flattenMeshInto(mesh.getChilds(), m);
		KeyFrame keys = mesh.getTransforms();
		boolean tIsIdentity = mesh.getNumChilds() > 0 && (keys==null || keys.isEmpty());
		if (tIsIdentity)
			for(Mesh m: mesh.setChilds(null))
				if (!isEmptyHierarchy(m))
				{
					out.add(m);
				}
		if (!isEmptyHierarchy(mesh))
		{
			out.add(mesh);
		}
	}

	/**
	 * Prunes bottom-up and reports whether this mesh ended with no geometries and no children, so
	 * the caller removes it.
	 */
	private static final boolean pruneEmptyMesh(Mesh mesh)
	{
		Array<Mesh> childs = mesh.getChilds();
		for(int i=childs.size()-1; i>=0; i--)
		{
			Mesh m = childs.get(i);
			if (pruneEmptyMesh(m))
			{
				mesh.removeChild(m);
				mesh.onHierarchyChanged();
			}	
		}
		return mesh.getNumGeometries()==0 && mesh.getNumChilds()<1;
	}

	/**
	 * Removes empty meshes at every LOD level and empty child models, which also drop their asset
	 * references. The result looks only at LOD 0 and the children, so a model with meshes only at
	 * higher levels is still reported empty. optimize ignores the root's result.
	 */
	private static final boolean pruneEmptyModel(Model current)
	{
		for(int i=0, n=current.getNumLodLevels(); i<n; i++)
		{
			Array<Mesh> meshes = current.getMeshes(i);
			for(int k=meshes.size()-1; k>=0; k--)
			{
				Mesh mesh = meshes.get(k);
				if (pruneEmptyMesh(mesh))
				{
					current.removeMesh(i, mesh);
				}
			}
		}
		Array<Model> childs = current.getChilds();
		for(int i=childs.size()-1; i>=0; i--)
		{
			Model model = childs.get(i);
			if (pruneEmptyModel(model))
			{
				current.removeChild(model);
				model.unreferenceAssets();
			}
		}
		return current.getMeshes(0).isEmpty() && current.getNumChilds()==0;
	}

	/**
	 * A hidden mesh returns true at once, so the caller drops its whole subtree. Otherwise hidden
	 * geometries are removed, as are geometries whose exact MaterialStandard default surface has
	 * transparency equal to 1; a value of 0.999 is kept. The result says whether the mesh ended
	 * empty.
	 */
	private static final boolean pruneInvisibleMesh(Model model, Mesh mesh)
	{
		if (!mesh.isVisible())
			return true;
		Array<GeometryData> geometries = mesh.getGeometries();
		for(int i=geometries.size()-1; i>=0; i--)
		{
			GeometryData geometry = geometries.get(i);
			if (!geometry.isVisible())
			{
				mesh.removeGeometry(geometry);
			}
			else
			{
				IMaterial material = model.getMaterial(geometry.getMaterialKey());
				if (material!=null && material.getClass()==MaterialStandard.class)
				{
					MaterialStandard std = (MaterialStandard) material;
					if (std.getSurfaceDefault().getTransparency() == 1)
						mesh.removeGeometry(geometry);
				}
			}
		}
		Array<Mesh> childs = mesh.getChilds();
		for(int i=childs.size()-1; i>=0; i--)
		{
			Mesh child = childs.get(i);
			if (pruneInvisibleMesh(model, child))
			{
				mesh.removeChild(child);
				mesh.onHierarchyChanged();
			}	
		}
		return mesh.getNumGeometries()==0 && mesh.getNumChilds()<1;
	}

	private static final Model flattenMeshHierarchy(Model model)
	{
		for(int i=0, n=model.getNumLodLevels(); i<n; i++)
		{
			Array<Mesh> meshes = model.getMeshes(i);
			// Each LOD level gets a new list filled by flattenMeshInto and set back, so the old
			// list is never changed while being iterated.
			Array<Mesh> out = new Array<Mesh>(meshes.size());
			for(Mesh m:meshes)
			{
				flattenMeshInto(out, m);
			}
			model.setMeshes(i, out);
		}
		for(Model child:model.getChilds())
			flattenMeshHierarchy(child);
		return model;
	}

	private static void removeUnitScalesInMesh(Mesh mesh)
	{
		KeyFrame keys = mesh.getTransforms();
		if (keys!=null)
		{
			removeUnitScales(keys);
		}
		for(Mesh m:mesh.getChilds())
			removeUnitScalesInMesh(m);
	}

	/**
	 * Bakes the top-level static meshes of every non-md3 model. Shared vertex data is collected
	 * over this model and its descendants before any baking. Each child model collects its own set
	 * again when recursed. An md3 model and everything under it are skipped.
	 */
	private static final void bakeStaticMeshes(Model model)
	{
		if (!model.md3)
		{
			HashSet<VertexData> visible = new HashSet<VertexData>();
			HashSet<VertexData> invisible = new HashSet<VertexData>();
			collectSharedVertexDataInModel(model, visible, invisible);
			for(int i=0, n=model.getNumLodLevels(); i<n; i++)
			{
				Array<Mesh> meshes = model.getMeshes(i);
				for(Mesh m:meshes)
				{
					if (isStaticMesh(m))
						freezeMeshTransform(m, visible);
				}
			}
			for(Model child:model.getChilds())
			{
				bakeStaticMeshes(child);
			}
		}
	}

	private static void removeMeshMorphTargets(Model model, Mesh mesh)
	{
		for(GeometryData gData:mesh.getGeometries())
		{
			VertexData vData = gData.getVertices();
			if (vData.hasMorphTargets())
			{
				vData.morphTargets = null;
				gData.onVerticesChanged(true);
			}
		}
		for(Mesh m : mesh.getChilds())
			removeMeshMorphTargets(model, m);
	}

	/**
	 * A mesh counts as static only when it is not linked to a joint, has at most one transform
	 * key, every vertex data reports isStatic, and the same holds for its whole subtree. One
	 * animated grandchild makes every ancestor non-static.
	 */
	private static final boolean isStaticMesh(Mesh mesh)
	{
		KeyFrame tRef = mesh.getTransforms();
		boolean isStatic = true;
		isStatic &= !mesh.isLinkedToJoint();
		isStatic &= tRef == null || tRef.size()<=1;
		for(GeometryData gData:mesh.getGeometries())
		{
			isStatic &= gData.getVertices().isStatic();
		}
		for(Mesh m : mesh.getChilds())
			isStatic &= isStaticMesh(m);
		return isStatic;
	}

	/**
	 * An invisible model has all LOD meshes cleared and its children detached and unreferenced,
	 * then returns true so its parent removes it. A model that culls both front and back faces
	 * keeps its children but loses every mesh. Otherwise only invisible meshes go. The result
	 * again tests LOD 0 and the children.
	 */
	private static final boolean pruneHiddenModel(Model model)
	{
		if (!model.isVisible())
		{
			int i;
			for(i=model.getNumLodLevels()-1; i>=0; i--)
			{
				model.setMeshes(i, null);
			}
			for(Model child:model.setChilds(null))
				child.unreferenceAssets();
			return true;
		}
		boolean isInvisible = model.isCullBackFace() && model.isCullFrontFace();
		for(int i=model.getNumLodLevels()-1; i>=0; i--)
		{
			if (isInvisible)
			{
				model.setMeshes(i, null);
			}
			else
			{
				Array<Mesh> meshes = model.getMeshes(i);
				for(int k=meshes.size()-1; k>=0; k--)
				{
					Mesh mesh = meshes.get(k);
					if (pruneInvisibleMesh(model, mesh))
					{
						model.removeMesh(i, mesh);
					}
				}
			}
		}
		Array<Model> childs = model.getChilds();
		for(int i=childs.size()-1; i>=0; i--)
		{
			Model child = childs.get(i);
			if (pruneHiddenModel(child))
			{
				model.removeChild(child);
				child.unreferenceAssets();
			}
		}
		return model.getMeshes(0).isEmpty() && model.getNumChilds()==0;
	}

	/**
	 * Drops vertices that no face references, for each geometry in the subtree. Faces are read as
	 * three indices each. Kept vertices are renumbered in ascending order. Example: five vertices
	 * with faces using 0, 2, 3 and 4 give the map [0, -1, 1, 2, 3] and a count of 4, so index 3
	 * becomes 2. Geometries that use all their vertices are left as they are.
	 */
	private static void trimUnusedVertices(Mesh mesh)
	{
		Array<GeometryData> geometries = mesh.getGeometries();
		GeometryData gData, ngData;
		for(int i=0, n=geometries.size(); i<n; i++)
		{
			gData = geometries.get(i);
			FaceData fData = gData.getFaceData();
			Faces faces = fData.faces;
			VertexData vData = fData.getVertices();
			int numFaces = faces.getNumFaces();
			int numVertices = vData.getNumVertices();
			boolean[] newVertices = new boolean[numVertices];
			int count = 0;
			int[] index = new int[3];
			for(int k=0; k<numFaces; k++)
			{
				faces.get(k, index);
				for(int u=0; u<3; u++)
				{
					if (!newVertices[index[u]])
					{
						newVertices[index[u]] = true;
						count++;
					}
				}
			}
			if (count < numVertices)
			{
				// remap the face indices onto the vertices that are kept
				int[] newIndexes = new int[numVertices];
				int next = 0;
				for(int k=0; k<numVertices; k++)
				{
					if (newVertices[k])
					{
						newIndexes[k] = next++;
					}
					else newIndexes[k] = -1;
				}
				Faces newFaces = new Faces(numFaces);
				for(int k=0; k<numFaces; k++)
				{
					faces.get(k, index);
					for(int u=0; u<3; u++)
					{
						index[u] = newIndexes[index[u]];
					}
					newFaces.set(k, index);
				}
				vData = vData.trim(newVertices, count);
				fData = new FaceData(newFaces, vData);
				// The new face data must copy tangentOrientation, since building it from faces and
				// vertices alone does not carry it over.
				fData.tangentOrientation = gData.getFaceData().tangentOrientation;
				ngData = gData.with(fData);
			}
			else ngData = gData;
			if (gData!=ngData) geometries.set(i, ngData);
		}
		for(Mesh m : mesh.getChilds())
			trimUnusedVertices(m);
	}

	private static void enableModelTangents(Model model)
	{
		for(int i=0, n=model.getNumLodLevels(); i<n; i++)
		{
			Array<Mesh> meshes = model.getMeshes(i);
			for(Mesh m:meshes)
				enableMeshTangents(model, m);
		}
		for(Model child:model.getChilds())
			enableModelTangents(child);
	}

	/**
	 * True when this mesh and every descendant have no geometries; a mesh with any geometry
	 * returns false at once.
	 */
	private static final boolean isEmptyHierarchy(Mesh mesh)
	{
		if (mesh.getNumGeometries()==0)
		{
			for(Mesh m : mesh.getChilds())
			{
				if (!isEmptyHierarchy(m))
					return false;
			}
		}
		else return false;
		return true; 
	}

	private static void removeMorphTargets(Model model)
	{
		for(int i=0, n=model.getNumLodLevels(); i<n; i++)
		{
			Array<Mesh> meshes = model.getMeshes(i);
			for(Mesh m:meshes)
				removeMeshMorphTargets(model, m);
		}
		for(Model child:model.getChilds())
			removeMorphTargets(child);
	}

	/**
	 * Marks every joint that a vertex weight (nonzero) or a mesh joint link uses, in an array
	 * sized to the bind pose. skeleton.filter is called with that array only when at least one
	 * joint is unmarked. Example: ten joints with seven marked pass the array to filter, while all
	 * ten marked skip the call.
	 */
	private static void filterUnusedSkeletonJoints(Model model)
	{
		int i;
		if (model.skeleton!=null)
		{
			HashSet<Mesh> meshes = Utils.listMeshes(model, -1, false);
			HashSet<GeometryData> geometryDatas = Utils.listGeometryDatas(meshes);
			HashSet<VertexData> allJoints = Utils.listVertexDatas(geometryDatas);
			int num = model.skeleton.getBindPose().getNumJoints();
			boolean[] jointsToRemove = new boolean[num];
			for(VertexData vData:allJoints)
			{
				if (vData.hasSkinning())
				{
					SkinVertices skinVertices = vData.skin.skinVertices; 
					for(i=0; i<skinVertices.length; i++)
					{
						for(int k=0; k<4; k++)
						{
							if (skinVertices.getWeight(i, k)!=0)
							{
								jointsToRemove[skinVertices.getMatrixID(i, k)] = true;
							}
						}
					}
				}
			}
			for(Mesh mesh:meshes)
				if (mesh.isLinkedToJoint())
				{
					// A link name that jointNameToID cannot resolve gives a negative id and marks
					// nothing.
					int id = model.skeleton.jointNameToID(mesh.getLinkToJoint());
					if (id>=0) jointsToRemove[id] = true;
				}
			int count = 0;
			for(i=0; i<num; i++)
			{
				if (jointsToRemove[i]) count++;
			}
			if (count<num)
			{
				model.skeleton.filter(model, jointsToRemove);
			}
		}
		for(Model child:model.getChilds())
			filterUnusedSkeletonJoints(child);
	}

	/**
	 * Drops near-unit scales from the keys of every joint, in the bind pose and each motion, and
	 * from every mesh transform key in the tree. The model's own transform keys are not touched
	 * here; level-based keyframe merging happens later in sizeOfModel.
	 */
	private static void compressAnimations(Model model)
	{
		int i, n;
		Skeleton skeleton = model.skeleton;
		if (skeleton!=null)
		{
			for(int a = -1, an=skeleton.getNumMotions(); a<an; a++)
			{
				for(Joint joint:(a<0?skeleton.getBindPose():skeleton.getMotion(a)).joints)
				{
					KeyFrame keys = joint.keys;
					removeUnitScales(keys);
				}
			}
		}
		for(i=0, n=model.getNumLodLevels(); i<n; i++)
		{
			Array<Mesh> meshes = model.getMeshes(i);
			for(Mesh m:meshes)
				removeUnitScalesInMesh(m);
		}
		for(Model child:model.getChilds())
			compressAnimations(child);
	}

	private static void splitMeshesByJoint(Model model)
	{
		Skeleton skeleton = model.skeleton;
		// Models without a skeleton are skipped, but their children are still visited.
		if (model.skeleton!=null)
		{
			for(int i=0, n=model.getNumLodLevels(); i<n; i++)
			{
				Array<Mesh> meshes = model.getMeshes(i);
				for(Mesh m:meshes)
					splitMeshBySkinJoints(skeleton, m);
			}
		}
		for(Model child:model.getChilds())
			splitMeshesByJoint(child);
	}

	public static final Optimizer getBestOptions(Model model)
	{
		return getBestOptions(model.isAnimated());
	}

	/**
	 * Both branches start from the same base profile. A static model also gets animation removal
	 * and full transform baking, which lets optimize fold every static transform into the
	 * vertices.
	 */
	public static final Optimizer getBestOptions(boolean animated)
	{
		Optimizer optimizer;
		if (animated)
		{
			optimizer = createBestOptimizer();
		}
		else
		{
			optimizer = createBestOptimizer();
			optimizer.setRemoveAnimation(true);
			optimizer.setTransformAll(true);
		}
		return optimizer;
	}

	/**
	 * Drops the skeleton and skin matrices of a model that has meshes but none linked to a joint
	 * and no skinned vertex data. A model with no meshes keeps its skeleton. The check runs on
	 * each child model as well.
	 */
	private static final void removeUnusedSkeletons(Model model)
	{
		boolean hasLinkedJoint = false;
		HashSet<Mesh> meshes = Utils.listMeshes(model, -1, false);
		if (!meshes.isEmpty())
		{
			for(Mesh mesh:meshes)
			{
				if (mesh.isLinkedToJoint())
				{
					hasLinkedJoint = true;
					break;
				}
			}
			if (!hasLinkedJoint)
			{
				HashSet<GeometryData> geometryDatas = Utils.listGeometryDatas(meshes);
				for(VertexData vData:Utils.listVertexDatas(geometryDatas))
				{
					if (vData.hasSkinning())
					{
						hasLinkedJoint = true;
						break;
					}
				}
			}
			if (!hasLinkedJoint)
			{
				model.skeleton = null;
				model.skinMatrices = null;
			}
		}
		for(Model child:model.getChilds())
			removeUnusedSkeletons(child);
	}

	/**
	 * Removes all animation entries from a non-md3 model that has no skeleton, at most one
	 * transform key, no mesh with more than one key, and no vertex data with morphing or morph
	 * targets. Children are visited only below non-md3 models.
	 */
	private static final void removeUnusedAnimations(Model model)
	{
		if (!model.md3)
		{
			KeyFrame keys = model.getTransforms();
			if (model.skeleton == null && (keys == null || keys.size()<=1))
			{
				HashSet<Mesh> meshes = Utils.listMeshes(model, -1, false);
				boolean isAnimated = false;
				for(Mesh mesh:meshes)
				{
					keys = mesh.getTransforms();
					// Reassigned on each mesh, but the loop breaks on the first animated one, so a
					// true value is never overwritten.
					isAnimated = keys!=null && keys.size()>1; 
					if (isAnimated)
					{
						break;
					}
				}
				if (!isAnimated)
				{
					for(VertexData vData:Utils.listVertexDatas(Utils.listGeometryDatas(meshes)))
					{
						if (vData.hasMorphing() || vData.hasMorphTargets())
						{
							isAnimated = true;
							break;
						}
					}
				}
				if (!isAnimated)
				{
					model.getAnimationContext().setAnimation(null);
					while(model.getNumAnimations()>0)
					{
						model.removeAnimation(0);
					}
				}
			}
			for(Model child:model.getChilds())
				removeUnusedAnimations(child);
		}
	}

	private static void mergeMeshesPerMaterial(Model model)
	{
		for(int i=0, n=model.getNumLodLevels(); i<n; i++)
		{
			Array<Mesh> meshes = model.getMeshes(i);
			mergeGeometriesByKey(meshes);
		}
		for(Model child:model.getChilds())
			mergeMeshesPerMaterial(child);
	}

	private static void trimUnusedVerticesInModel(Model model)
	{
		for(int i=0, n=model.getNumLodLevels(); i<n; i++)
		{
			Array<Mesh> meshes = model.getMeshes(i);
			for(Mesh m:meshes)
				trimUnusedVertices(m);
		}

		for(Model child:model.getChilds())
			trimUnusedVerticesInModel(child);
	}

	@Override
	public final Optimizer clone()
	{
		// Only the bitmask is copied, which is the whole state of an Optimizer.
		Optimizer optimizer = new Optimizer();
		optimizer.optimizations = this.optimizations;
		return optimizer;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// The exact class is compared, and then only the bitmask decides equality.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Optimizer other = (Optimizer) obj;
		if (optimizations != other.optimizations)
		{
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode()
	{
		// The mask itself is the hash, which agrees with equals since both use only that int.
		return optimizations;
	}

	public final int getAnimationCompressionLevel()
	{
		// Example: a mask with only bit 15 set gives compress1 false and compress2 true, so the
		// result is LEVEL_2, which is 1. Neither bit set gives NONE, which is -1.
		boolean compress1 = (optimizations & COMPRESS_ANIMATION_0)!=0;
		boolean compress2 = (optimizations & COMPRESS_ANIMATION_1)!=0;
		int level;
		if (compress1 && compress2)
			level = ANIMATION_COMPRESSION_LEVEL_3;
		else if (!compress1 && compress2)
			level = ANIMATION_COMPRESSION_LEVEL_2;
		else if (compress1 && !compress2)
			level = ANIMATION_COMPRESSION_LEVEL_1;
		else level = ANIMATION_COMPRESSION_LEVEL_NONE;  
		return level;
	}

	public final int getOptimizations()
	{
		return optimizations;
	}

	public final boolean isFlattenMeshHierarchy()
	{
		return (optimizations & FLATTEN_MESH_HIERARCHY)!=0;
	}

	public final boolean isFlattenModelHierarchy()
	{
		return (optimizations & FLATTEN_MODEL_HIERARCHY)!=0;
	}

	public final boolean isMergeDuplicatedMaterials()
	{
		return (optimizations & MERGE_DUPLICATED_MATERIALS)!=0;
	}

	public final boolean isMergeMeshPerMaterialId()
	{
		return (optimizations & MERGE_MESH_PER_MATERIAL_ID)!=0;
	}

	public final boolean isOptimizeVertexCache()
	{
		return (optimizations & OPTIMIZE_VERTEX_CACHE)!=0;
	}

	public final boolean isOptimizeVertexDataWithOneJoint()
	{
		return (optimizations & OPTIMIZE_VERTEX_DATA_WITH_ONE_JOINT)!=0;
	}

	public final boolean isPrecomputeBox()
	{
		return (optimizations & PRECOMPUTE_BOX)!=0;
	}

	public final boolean isPrecomputeCapsule()
	{
		return (optimizations & PRECOMPUTE_CAPSULE)!=0;
	}

	public final boolean isPrecomputeCylinder()
	{
		return (optimizations & PRECOMPUTE_CYLINDER)!=0;
	}

	public final boolean isPrecomputeSphere()
	{
		return (optimizations & PRECOMPUTE_SPHERE)!=0;
	}

	public final boolean isRemoveAdvancedMaps()
	{
		return (optimizations & REMOVE_ADVANCED_MAPS)!=0;
	}

	public final boolean isRemoveAnimation()
	{
		return (optimizations & REMOVE_ANIMATION)!=0;
	}

	public final boolean isRemoveEmptyObject()
	{
		return (optimizations & REMOVE_EMPTY_OBJECT)!=0;
	}

	public final boolean isRemoveHiddenObject()
	{
		return (optimizations & REMOVE_HIDDEN_OBJECT)!=0;
	}

	public final boolean isRemoveMapNotLoaded()
	{
		return (optimizations & REMOVE_MAP_NOT_LOADED)!=0;
	}

	public final boolean isRemoveMorphTargets()
	{
		return (optimizations & REMOVE_MORPH_TARGETS)!=0;
	}

	public final boolean isRemoveUnusedMaterial()
	{
		return (optimizations & REMOVE_UNUSED_MATERIAL)!=0;
	}

	public final boolean isRemoveUnusedShaderVertexAttributes()
	{
		return (optimizations & REMOVE_UNUSED_SHADER_VERTEX_ATTRIBUTES)!=0;
	}

	public final boolean isRemoveUnusedSkeletonAttributes()
	{
		return (optimizations & REMOVE_UNUSED_SKELETON_ATTRIBUTES)!=0;
	}

	public final boolean isRemoveUnusedVertexAttributes()
	{
		return (optimizations & REMOVE_UNUSED_VERTEX_ATTRIBUTES)!=0;
	}

	public final boolean isTransformAll()
	{
		return (optimizations & TRANSFORM_ALL)!=0;
	}

	public final boolean isTransformStaticMesh()
	{
		return (optimizations & TRANSFORM_STATIC_MESH)!=0;
	}

	public final boolean isUseMaterialStringReference()
	{
		return (optimizations & USE_MATERIAL_STRING_REFERENCE)!=0;
	}

	public final void optimize(Model model)
	{
		//remove not visible

		boolean transform = false;

		// The root's return value is ignored, so the root model is only emptied, never removed.
		if (isRemoveHiddenObject()) pruneHiddenModel(model);

		if (isRemoveMapNotLoaded()) Utils.removeMapsNotLoaded(model);

		//remove advanced map
		if (isRemoveAdvancedMaps()) Utils.removeAdvancedMaps(model);

		//bind pose
		if (isRemoveAnimation()) stripAnimation(model);

		//Transforms all mesh and others
		if (isTransformAll()) 
		{
			HashSet<VertexData> visible = new HashSet<VertexData>();
			HashSet<VertexData> invisible = new HashSet<VertexData>();
			// Shared vertex data is found once, before any vertices move, and the walk starts with
			// a null parent matrix.
			collectSharedVertexDataInModel(model, visible, invisible);
			applyModelTransform(model, null, visible);
		}

		//bake transform in mesh
		else if (isTransformStaticMesh())
		{
			bakeStaticMeshes(model);
		}

		if (isFlattenModelHierarchy()) 
		{
			// This runs after transforms, so models whose keys were removed while baking have no
			// keys and are merged into their parent; models that are md3 or still animated stay as
			// children.
			flattenModel(model);
		}

		if (isMergeDuplicatedMaterials()) Utils.mergeDuplicatedMaterials(model);

		if (isUseMaterialStringReference()) Utils.useMaterialStringReference(model);

		// Morph targets are dropped first, so the attribute pass below has no target vertex data
		// left to visit.
		if (isRemoveMorphTargets()) removeMorphTargets(model);

		if (isRemoveUnusedVertexAttributes()) stripUnusedAttributes(model, isRemoveUnusedShaderVertexAttributes());

		// Splitting runs before the skeleton passes, so joints that meshes now link to by name
		// still count as used in filterUnusedSkeletonJoints and removeUnusedSkeletons.
		if (isOptimizeVertexDataWithOneJoint()) splitMeshesByJoint(model);

		if (isRemoveUnusedSkeletonAttributes())
		{
			filterUnusedSkeletonJoints(model);

			removeUnusedSkeletons(model);
		}

		compressAnimations(model);

		// sizeOfModel always runs, with -1 when no level is set. Its total is not used, but the
		// same walk converts joint keys to KeyFrameTransform and morph keys to KeyFramePercent.
		switch(getAnimationCompressionLevel())
		{
		case ANIMATION_COMPRESSION_LEVEL_1:
		case ANIMATION_COMPRESSION_LEVEL_2:
		case ANIMATION_COMPRESSION_LEVEL_3:
			sizeOfModel(model, getAnimationCompressionLevel());
			break;
		default:
			sizeOfModel(model, -1);
			break;
		}	
		
		removeUnusedAnimations(model);

		//Flatten Mesh Hierarchy
		if (isFlattenMeshHierarchy()) 
		{
			// Flattening first lifts key-free meshes to the top of each LOD list, which is where
			// mergeGeometriesByKey pools them.
			flattenMeshHierarchy(model);
		}

		//merge Mesh by material
		if (isMergeMeshPerMaterialId()) mergeMeshesPerMaterial(model);

		// this option has no pass of its own
		isOptimizeVertexCache();

		//remove empty object
		if (isRemoveEmptyObject()) pruneEmptyModel(model);

		//remove unused texture
		if (isRemoveUnusedMaterial()) Utils.removeUnusedMaterials(model);

		//set tangents when is used
		transform = isFlattenMeshHierarchy() || isMergeMeshPerMaterialId() || isOptimizeVertexCache() || isTransformAll() || isTransformStaticMesh();
		// Tangents are added only after a pass that may have rebuilt geometries, and not when
		// advanced maps were removed.
		if (transform && !isRemoveAdvancedMaps()) enableModelTangents(model);

		//compute bounding volumes
		if (transform)
		{
			int options = 0;
			// Each requested volume type adds its option bits, and precomputeBv runs only when at
			// least one was chosen.
			if (isPrecomputeBox()) options |= VolumeType.BOX.volumeOptions;
			if (isPrecomputeSphere()) options |= VolumeType.SPHERE.volumeOptions;
			if (isPrecomputeCylinder()) options |= VolumeType.CYLINDER.volumeOptions;
			if (isPrecomputeCapsule()) options |= VolumeType.CAPSULE.volumeOptions;
			if (options!=0) ModelReaderSettings.precomputeBv(model, options);
			// Unreferenced vertices are trimmed only on this path, after bounding volumes are
			// computed.
			trimUnusedVerticesInModel(model);
		}
		
		model.initialize();
	}


	public final void setAnimationCompressionLevel(int animationCompressionLevel)
	{
		boolean compress1, compress2;
		compress1 = compress2 = false;
		// A value that is not one of the three levels, NONE included, leaves both flags false, so
		// both bits are cleared. Example: LEVEL_3 sets bits 14 and 15, and a later call with 7
		// clears them both.
		switch (animationCompressionLevel)
		{
		case ANIMATION_COMPRESSION_LEVEL_1:
			compress1 = true;
			break;
		case ANIMATION_COMPRESSION_LEVEL_2:
			compress2 = true;
			break;
		case ANIMATION_COMPRESSION_LEVEL_3:
			compress1 = compress2 = true;
			break;
		}
		if (compress1) optimizations |= COMPRESS_ANIMATION_0;
		else optimizations &= ~COMPRESS_ANIMATION_0;
		if (compress2) optimizations |= COMPRESS_ANIMATION_1;
		else optimizations &= ~COMPRESS_ANIMATION_1;
	}

	public final void setFlattenMeshHierarchy(boolean flattenMesh)
	{
		// Each setter sets or clears only its own bit and leaves the rest of the mask unchanged.
		if (flattenMesh)optimizations |= FLATTEN_MESH_HIERARCHY;
		else optimizations &= ~FLATTEN_MESH_HIERARCHY;
	}

	public final void setFlattenModelHierarchy(boolean flattenModel)
	{
		if (flattenModel)optimizations |= FLATTEN_MODEL_HIERARCHY;
		else optimizations &= ~FLATTEN_MODEL_HIERARCHY;
	}

	public final void setMergeDuplicatedMaterials(boolean mergeDuplicatedMaterial)
	{
		if (mergeDuplicatedMaterial)optimizations |= MERGE_DUPLICATED_MATERIALS;
		else optimizations &= ~MERGE_DUPLICATED_MATERIALS;
	}

	public final void setMergeMeshPerMaterialId(boolean mergeMeshPerMaterialId)
	{
		if (mergeMeshPerMaterialId)optimizations |= MERGE_MESH_PER_MATERIAL_ID;
		else optimizations &= ~MERGE_MESH_PER_MATERIAL_ID;
	}

	public final void setOptimizations(int optimizations)
	{
		// Replaces the whole mask at once, compression bits included.
		this.optimizations = optimizations;
	}

	public final void setOptimizeVertexCache(boolean optimizeVertexCache)
	{
		if (optimizeVertexCache)optimizations |= OPTIMIZE_VERTEX_CACHE;
		else optimizations &= ~OPTIMIZE_VERTEX_CACHE;
	}

	public final void setOptimizeVertexDataWithOneJoint(boolean optimizeMeshByJoint)
	{
		if (optimizeMeshByJoint)optimizations |= OPTIMIZE_VERTEX_DATA_WITH_ONE_JOINT;
		else optimizations &= ~OPTIMIZE_VERTEX_DATA_WITH_ONE_JOINT;
	}

	public final void setPrecomputeBox(boolean precomputeBox)
	{
		if (precomputeBox)optimizations |= PRECOMPUTE_BOX;
		else optimizations &= ~PRECOMPUTE_BOX;
	}

	public final void setPrecomputeCapsule(boolean precomputeCapsule)
	{
		if (precomputeCapsule)optimizations |= PRECOMPUTE_CAPSULE;
		else optimizations &= ~PRECOMPUTE_CAPSULE;
	}

	public final void setPrecomputeCylinder(boolean precomputeCylinder)
	{
		if (precomputeCylinder)optimizations |= PRECOMPUTE_CYLINDER;
		else optimizations &= ~PRECOMPUTE_CYLINDER;
	}

	public final void setPrecomputeSphere(boolean precomputeSphere)
	{
		if (precomputeSphere)optimizations |= PRECOMPUTE_SPHERE;
		else optimizations &= ~PRECOMPUTE_SPHERE;
	}

	public final void setRemoveAdvancedMaps(boolean removeAdvancedMaps)
	{
		if (removeAdvancedMaps)optimizations |= REMOVE_ADVANCED_MAPS;
		else optimizations &= ~REMOVE_ADVANCED_MAPS;
	}

	public final void setRemoveAnimation(boolean removeAnimation)
	{
		if (removeAnimation)optimizations |= REMOVE_ANIMATION;
		else optimizations &= ~REMOVE_ANIMATION;
	}

	public final void setRemoveEmptyObject(boolean removeEmptyObject)
	{
		if (removeEmptyObject)optimizations |= REMOVE_EMPTY_OBJECT;
		else optimizations &= ~REMOVE_EMPTY_OBJECT;
	}

	public final void setRemoveHiddenObject(boolean removeHiddenObject)
	{
		if (removeHiddenObject)optimizations |= REMOVE_HIDDEN_OBJECT;
		else optimizations &= ~REMOVE_HIDDEN_OBJECT;
	}

	public final void setRemoveMapNotLoaded(boolean removeMapNotLoaded)
	{
		if (removeMapNotLoaded)optimizations |= REMOVE_MAP_NOT_LOADED;
		else optimizations &= ~REMOVE_MAP_NOT_LOADED;
	}

	public final void setRemoveMorphTargets(boolean removeMorphTarget)
	{
		if (removeMorphTarget)optimizations |= REMOVE_MORPH_TARGETS;
		else optimizations &= ~REMOVE_MORPH_TARGETS;
	}

	public final void setRemoveUnusedMaterial(boolean removeUnusedMaterial)
	{
		if (removeUnusedMaterial)optimizations |= REMOVE_UNUSED_MATERIAL;
		else optimizations &= ~REMOVE_UNUSED_MATERIAL;
	}

	public final void setRemoveUnusedShaderVertexAttributes(boolean removeUnusedShaderVertexAttribute)
	{
		if (removeUnusedShaderVertexAttribute)optimizations |= REMOVE_UNUSED_SHADER_VERTEX_ATTRIBUTES;
		else optimizations &= ~REMOVE_UNUSED_SHADER_VERTEX_ATTRIBUTES;
	}

	public final void setRemoveUnusedSkeletonAttributes(boolean removeUnusedSkeletonAttribute)
	{
		if (removeUnusedSkeletonAttribute)optimizations |= REMOVE_UNUSED_SKELETON_ATTRIBUTES;
		else optimizations &= ~REMOVE_UNUSED_SKELETON_ATTRIBUTES;
	}

	public final void setRemoveUnusedVertexAttributes(boolean removeUnusedVertexAttribute)
	{
		if (removeUnusedVertexAttribute)optimizations |= REMOVE_UNUSED_VERTEX_ATTRIBUTES;
		else optimizations &= ~REMOVE_UNUSED_VERTEX_ATTRIBUTES;
	}

	public final void setTransformAll(boolean transformAll)
	{
		if (transformAll)optimizations |= TRANSFORM_ALL;
		else optimizations &= ~TRANSFORM_ALL;
	}

	public final void setTransformMesh(boolean transformMesh)
	{
		// This setter toggles the TRANSFORM_STATIC_MESH bit read by isTransformStaticMesh.
		if (transformMesh)optimizations |= TRANSFORM_STATIC_MESH;
		else optimizations &= ~TRANSFORM_STATIC_MESH;
	}

	public final void setUseMaterialStringReference(boolean useMaterialStringReference)
	{
		if (useMaterialStringReference)optimizations |= USE_MATERIAL_STRING_REFERENCE;
		else optimizations &= ~USE_MATERIAL_STRING_REFERENCE;
	}

	/**
	 * Value key for grouping geometries that can share one merged vertex layout. Two keys are
	 * equal when the material key, the presence of both texture coordinate sets, normals and
	 * skinning, the tangent orientation and the joint link all match. Colors and tangents are not
	 * part of the key.
	 */
	static final class MergeKey
	{
		private final Object material;
		private final boolean hasTexCoords, hasTexCoords2, hasNormals, hasSkinning;
		final int tangentOrientation;
		final String linkToJoint;

		private final int hash;

		public MergeKey(Object material, boolean hasTexCoord, boolean hasTexCoord2, boolean hasNormal, boolean hasSkinning, int tangentOrientation, String linkToJoint)
		{
			this.material = material;
			this.hasTexCoords = hasTexCoord;
			this.hasTexCoords2 = hasTexCoord2;
			this.hasNormals = hasNormal;
			this.hasSkinning = hasSkinning;
			this.tangentOrientation = tangentOrientation;
			this.linkToJoint = linkToJoint;
			// Each step adds 31 times the running value plus the field's share, then the high and
			// low halves are XORed. Example: a null material, all flags false, orientation 0 and
			// no link multiply the start value 1 by 32 six times, so hash = 1073741824. A null
			// link adds nothing.
			long result = 1;
			result += 31 * result + ((this.material == null) ? 0 : this.material.hashCode());
			result += 31 * result + (this.hasTexCoords ? 1 : 0);
			result += 31 * result + (this.hasTexCoords2 ? 1 : 0);
			result += 31 * result + (this.hasNormals ? 1 : 0);
			result += 31 * result + (this.hasSkinning ? 1 : 0);
			result += 31 * result + this.tangentOrientation;
			if (linkToJoint!=null) result += 31*result + linkToJoint.hashCode();
			this.hash = (int) (result ^ (result >> 32));
		}

		@Override
		public final boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null)
			{
				return false;
			}
			if (getClass() != o.getClass())
			{
				return false;
			}
			MergeKey k = (MergeKey) o;
			if ((Objects.equals(this.material, k.material))
					&& (this.hasTexCoords == k.hasTexCoords)
					&& (this.hasTexCoords2 == k.hasTexCoords2)
					&& (this.hasNormals == k.hasNormals)
					&& (this.hasSkinning == k.hasSkinning)
					&& (this.tangentOrientation == k.tangentOrientation)
					&& (Objects.equals(this.linkToJoint, k.linkToJoint))
					)
			{
				return true;
			}

			return false;
		}

		@Override
		public final int hashCode()
		{
			return hash;
		}
	}

	/**
	 * A geometry paired with the name of its source mesh; the name is null when that mesh held
	 * more than one geometry.
	 */
	static final class NamedGeometry
	{
		final String name;
		final GeometryData geometry;

		public NamedGeometry(String name, GeometryData geometryData)
		{
			this.name = name;
			this.geometry = geometryData;
		}

	}

	/**
	 * Running start index of each vertex data inside the merged arrays, counted in positions.
	 * Example: vertex data with 4, 6 and 3 positions give offsets [0, 4, 10]. A null entry adds
	 * zero and shares the next entry's start.
	 */
	static final class VertexOffsets
	{
		final Array<VertexData> vertexDatas;
		final int[] offsets;

		public VertexOffsets(Array<VertexData> vertexDatas)
		{
			int n = vertexDatas.size();
			this.vertexDatas = vertexDatas;
			this.offsets = new int[n];
			int offset = 0;
			for(int i=0; i<n; i++)
			{
				VertexData vData = vertexDatas.get(i);
				offsets[i] = offset;
				offset += vData!=null?vData.positions.length:0;
			}
		}
	}
	 
	static final class GeometryMerger
	{
		/**
		 * One merger lives for a single mergeGeometriesByKey call; it maps each key to its
		 * geometries and numbers the meshes it creates.
		 */
		final HashMap<MergeKey, Array<NamedGeometry>> groups;
		int mergeCounter = 0;

		public GeometryMerger()
		{
			groups = new HashMap<MergeKey, Array<NamedGeometry>>();
		}

		/**
		 * Concatenates the vertex data of all group members and rebases each face index by its
		 * member's offset. Only positions, both texture coordinate sets, normals and skin weights
		 * are carried over, and each array is allocated only when its total size is above zero.
		 * The shared MergeKey ensures that members agree on which of the last four arrays they
		 * have.
		 */
		static GeometryData mergeGeometries(Array<NamedGeometry> gList, MergeKey mergeKey)
		{
			int i, n, t, index, ftv;
			VertexData vd, src;
			n = gList.size();
			NamedGeometry ngd = gList.get(0);
			GeometryData gd;
			Array<VertexData> vDatas = new Array<VertexData>(n);
			int faceSize = 0;
			int posSize, tco1Size, tco2Size, normalSize, skinSize;
			for(NamedGeometry g : gList)
			{
				gd = g.geometry;
				faceSize += gd.getFaceData().faces.getNumFaces();
				vd = gd.getVertices();
				vDatas.add(vd);
			}

			VertexOffsets voff = new VertexOffsets(vDatas);
			n = voff.vertexDatas.size();
			posSize = tco1Size = tco2Size = normalSize = skinSize = 0;
			for(i=0; i<n; i++)
			{
				vd = (VertexData) voff.vertexDatas.get(i);
				if (vd!=null) 
				{
					if (vd.positions!= null) 
					{
						posSize += vd.positions.length;
					}
					if (vd.texCoords!= null) 
					{
						tco1Size += vd.texCoords.length;
					}
					if (vd.texCoords2!= null) 
					{
						tco2Size += vd.texCoords2.length;
					}
					if (vd.normals!= null) 
					{
						normalSize += vd.normals.length;
					}
					if (vd.skin!= null) 
					{
						skinSize += vd.skin.skinVertices.length;
					}
				}
			}
			vd = new VertexData();
			if (posSize>0) 
			{
				vd.positions = new Vec3Array(posSize);
			}
			if (tco1Size>0) 
			{
				vd.texCoords = new Vec2Array(tco1Size);
			}
			if (tco2Size>0) 
			{
				vd.texCoords2 = new Vec2Array(tco2Size);
			}
			if (normalSize>0) 
			{
				vd.normals = new Vec3Array(normalSize);
			}
			if (skinSize>0) 
			{
				vd.skin = new SkinData(skinSize);
			}
			// copy every source vertex data one after the other into the merged one
			posSize = tco1Size = tco2Size = normalSize = skinSize = 0;
			for(i=0; i<n; i++)
			{
				src = (VertexData) voff.vertexDatas.get(i);
				if (src!=null) 
				{
					if (src.positions!= null) 
					{
						// Each source array is copied in at the running count for that attribute,
						// which then moves past the copied elements.
						vd.positions.setElements(src.positions, 0, posSize);
						posSize += src.positions.length;
					}
					if (src.texCoords!= null) 
					{
						vd.texCoords.setElements(src.texCoords, 0, tco1Size);
						tco1Size += src.texCoords.length;
					}
					if (src.texCoords2!= null) 
					{
						vd.texCoords2.setElements(src.texCoords2, 0, tco2Size);
						tco2Size += src.texCoords2.length;
					}
					if (src.normals!= null) 
					{
						vd.normals.setElements(src.normals, 0, normalSize);
						normalSize += src.normals.length;
					}
					if (src.skin!= null) 
					{
						vd.skin.skinVertices.setElements(src.skin.skinVertices, 0, skinSize);
						skinSize += src.skin.skinVertices.length;
					}
				}
			}
			// skinSize is reused below as the index of the current source geometry
			Faces faces = new Faces(faceSize);
			skinSize = index = 0;
			int[] inds = new int[3];
			int[] nd, nds = new int[3];
			for(NamedGeometry g: gList)
			{
				gd = g.geometry;
				Faces groupFaces = gd.getFaceData().faces;
				for(t=0, ftv = groupFaces.getNumFaces(); t<ftv; t++)
				{
					nd = nds;
					groupFaces.get(t, nd);
					n = nd.length;
					for(i=0; i<n; i++)
					{
						// Example: with offsets [0, 4, 10], face (0, 1, 2) of the third member
						// becomes (10, 11, 12). Faces are taken as three indices, the size of
						// inds.
						inds[i] = nd[i] + voff.offsets[skinSize];
					}
					faces.set(index++, inds);
				}
				skinSize++;
			}
			FaceData fData = new FaceData(faces, vd);
			fData.tangentOrientation = mergeKey.tangentOrientation;
			// The merged geometry is built from the first member with the new face data, so it
			// keeps that member's material and settings. It is then forced visible, not culled,
			// with no bounding volume drawn.
			gd = ngd.geometry.with(fData);
			gd.setVisible(true);
			gd.setCulled(false);
			gd.setDrawBoundingVolume(false);
			return gd;
		}

	}

}

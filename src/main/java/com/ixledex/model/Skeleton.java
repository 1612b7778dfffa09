package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * The joint hierarchy of a model: its bind pose, the joint motions of its animations (all with the
 * joints of the bind pose, in the same order) and the inverse bind-pose matrices that skinning
 * multiplies the animated joint matrices with.
 */
public final class Skeleton
{
	private JointMotion bindPose;

	private final Array<JointMotion> motions = new Array<JointMotion>(0);

	/**
	 * Per joint, the relative transforms of the current pose; Model.update keeps them.
	 */
	public Transform[] relativeTransforms;

	public Transform[] extraTransforms;

	public Mat4x4[] inverseBindMatrices;

	public Skeleton(JointMotion bindPose)
	{
		this.bindPose = bindPose;
	}

	/**
	 * Reads the layout of write: a version byte, the bind pose, then the counted motions. The
	 * inverse bind-pose matrices are rebuilt from the bind pose.
	 */
	static final Skeleton read(ByteInputStream in, String[] strings) throws IOException
	{
		in.readByte();
		Skeleton skeleton = new Skeleton(JointMotion.read(in, strings));
		int numMotions = in.readInt();
		if (numMotions < 0)
			throw new IOException("Invalid count: " + numMotions);
		for (int i = 0; i < numMotions; i++)
			skeleton.motions.add(JointMotion.read(in, strings));
		skeleton.makeBindPoseMatrices();
		return skeleton;
	}

	final void write(ByteOutputStream out, Array strings) throws IOException
	{
		out.writeByte((byte) 1);
		this.bindPose.write(out, strings);
		out.writeInt(this.motions.size());
		for (JointMotion motion : this.motions)
			motion.write(out, strings);
	}

	public final void addMotion(JointMotion motion)
	{
		this.motions.add(motion);
	}

	/**
	 * Gives every vertex influence of the model's skinned geometries the joint index that map (old
	 * index to new index) assigns to its joint; influences of weight 0 whose joint has no new index
	 * get joint 0.
	 */
	public final void applySort(Model model, HashMap map)
	{
		HashSet<SkinVertices> done = new HashSet<SkinVertices>();
		for (int level = 0; level < model.getNumLodLevels(); level++)
			for (Mesh mesh : model.getMeshes(level))
				remapJoints(mesh, map, done);
		model.onHierarchyChanged();
	}

	private static void remapJoints(Mesh mesh, HashMap map, HashSet<SkinVertices> done)
	{
		for (GeometryData geometry : mesh.getGeometries())
		{
			SkinData skin = geometry.getVertices().skin;
			if (skin == null || !done.add(skin.skinVertices))
				continue;
			SkinVertices vertices = skin.skinVertices;
			for (int v = 0; v < vertices.length; v++)
				for (int slot = 0; slot < 4; slot++)
				{
					Integer index = (Integer) map.get(vertices.getMatrixID(v, slot));
					vertices.setMatrixID(v, slot, index == null ? 0 : index.intValue());
				}
			geometry.onVerticesChanged(false);
		}
		for (Mesh child : mesh.getChilds())
			remapJoints(child, map, done);
	}

	/**
	 * A copy with its own motion list, so motions can be added to it without changing this
	 * skeleton; the joint motions themselves are shared.
	 */
	public final Skeleton duplicate()
	{
		Skeleton copy = new Skeleton(this.bindPose);
		copy.motions.addAll(this.motions);
		copy.inverseBindMatrices = this.inverseBindMatrices;
		return copy;
	}

	/**
	 * Keeps only the joints marked in usedJoints, in the bind pose and in every motion. A kept joint
	 * whose parent is dropped is hung under its nearest kept ancestor, with its keys made relative
	 * to it. The model's skin influences get the new joint indices.
	 */
	public final void filter(Model model, boolean[] usedJoints)
	{
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (int i = 0; i < usedJoints.length; i++)
			if (usedJoints[i])
				map.put(i, map.size());
		boolean global = this.bindPose.hasOrphanedJoint(usedJoints);
		this.bindPose = this.bindPose.filter(global, map);
		for (int i = 0; i < this.motions.size(); i++)
			this.motions.set(i, this.motions.get(i).filter(global, map));
		applySort(model, map);
		makeBindPoseMatrices();
	}

	public final JointMotion getBindPose()
	{
		return this.bindPose;
	}

	public final void getBindPoseMatrixInv(int joint, Mat4x4 result)
	{
		result.set(this.inverseBindMatrices[joint]);
	}

	public final JointMotion getMotion(int index)
	{
		return this.motions.get(index);
	}

	/**
	 * The motion named by the animation's skeletonMotion, or null.
	 */
	public final JointMotion getMotion(Animation animation)
	{
		return getMotion(animation.skeletonMotion);
	}

	public final JointMotion getMotion(String name)
	{
		for (JointMotion motion : this.motions)
			if (Objects.equals(motion.name, name))
				return motion;
		return null;
	}

	public final int getNumMotions()
	{
		return this.motions.size();
	}

	/**
	 * The index of the bind-pose joint of that name, or -1.
	 */
	public final int jointNameToID(String name)
	{
		return this.bindPose.indexOf(name);
	}

	/**
	 * Builds the inverse of each joint's absolute bind-pose matrix (keys at time 0).
	 */
	public final void makeBindPoseMatrices()
	{
		int numJoints = this.bindPose.getNumJoints();
		Mat4x4[] matrices = Mat4x4.allocate(numJoints);
		this.bindPose.getAbsoluteMatrices(matrices, 0);
		for (Mat4x4 matrix : matrices)
			matrix.inverse(matrix);
		this.inverseBindMatrices = matrices;
	}

	/**
	 * Adds the motion's animation to the model with a joint motion laid out like the bind pose:
	 * each bind-pose joint takes the keys of the motion's joint of the same name, or keeps its bind
	 * pose where the motion has none.
	 */
	public final void merge(Model model, Motion motion)
	{
		JointMotion source = motion.jointMotion;
		Joint[] joints = new Joint[this.bindPose.getNumJoints()];
		for (int i = 0; i < joints.length; i++)
		{
			Joint joint = this.bindPose.joints[i];
			Joint sourceJoint = source.getJoint(joint.name);
			joints[i] = (sourceJoint != null ? sourceJoint : joint).clone();
			joints[i].parentIndex = joint.parentIndex;
		}
		String name = source.getName() != null ? source.getName() : motion.animation.name;
		model.addAnimation(motion.animation, new JointMotion(name, joints));
	}

	public final void removeMotion(JointMotion motion)
	{
		this.motions.remove(motion);
	}

	/**
	 * Renames the motion and points the model's animations that used its old name at the new one.
	 */
	public final void renameMotion(Model model, JointMotion motion, String name)
	{
		String oldName = motion.name;
		motion.name = name;
		if (oldName == null)
			return;
		for (int i = 0; i < model.getNumAnimations(); i++)
		{
			Animation animation = model.getAnimation(i);
			if (oldName.equals(animation.skeletonMotion))
				animation.skeletonMotion = name;
		}
	}

	/**
	 * Orders the joints so that each parent comes before its children (depth first, siblings in
	 * their old order), in the bind pose and in every motion.
	 * 
	 * @return the map of old joint index to new joint index, for applySort
	 */
	public final HashMap sort()
	{
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (Object joint : Trees.listValues(this.bindPose.buildTree(), false))
			map.put(this.bindPose.indexOf((Joint) joint), map.size());
		this.bindPose.remapIndices(map);
		for (JointMotion motion : this.motions)
			motion.remapIndices(map);
		return map;
	}

	/**
	 * Moves the root joints of the bind pose and of every motion by the matrix, so the whole
	 * skeleton is transformed.
	 */
	public final void transform(Mat4x4 matrix)
	{
		transformRoots(this.bindPose, matrix);
		for (JointMotion motion : this.motions)
			transformRoots(motion, matrix);
		makeBindPoseMatrices();
	}

	private static void transformRoots(JointMotion motion, Mat4x4 matrix)
	{
		for (Joint joint : motion.joints)
			if (joint.parentIndex < 0)
				KeyFrameTransform.multiply(joint.keys, matrix, false);
	}
}

package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * A JointMotion represents a complete set of joints without any mesh data.
 */
public final class JointMotion implements Cloneable {

	public static final String BIND_POSE = "bind-pose";

	String name;

	public final Joint[] joints;

	public JointMotion(String name, Joint[] joints) {
		this.name = name;
		this.joints = joints;
	}

	/**
	 * Reads a JointMotion from the given input stream.
	 * 
	 * @param in
	 *            the InputStream
	 * @param strings
	 *            the strings to use
	 * @return the read JointMotion
	 * @throws IOException
	 *             if reading fails
	 */
	static final JointMotion read(ByteInputStream in, String[] strings) throws IOException {

		// A pathFlag of zero or less leaves the motion unnamed. A value of 2 or more is passed on
		// to Model.readString, and write always emits 2.
		String name = null;
		int pathFlag = in.readByte();
		if (pathFlag > 0) {
			name = Model.readString(in, strings, pathFlag >= 2);

			// An equal string is swapped for the BIND_POSE constant itself, so the name can be
			// compared to it by reference.
			if (name.equals(BIND_POSE)) {
				name = JointMotion.BIND_POSE;
			}
		}

		final int numJoints = in.readInt();
		if (numJoints < 0) {
			throw new IOException("Invalid joint count: " + numJoints);
		}
		final ArrayList<Joint> readJoints = new ArrayList<Joint>();
		for (int i = 0; i < numJoints; i++) {
			final Joint j = Joint.read(in, strings);
			readJoints.add(j);
		}
		final Joint[] joints = readJoints.toArray(new Joint[readJoints.size()]);
		// Only the upper bound is checked here. Every parent index must be below the joint count
		// so later lookups into joints stay in range.
		for (int i = 0; i < numJoints; i++) {
			if (joints[i].parentIndex >= numJoints) {
				throw new IOException("Invalid parent joint index: " + joints[i].parentIndex);
			}
		}

		return new JointMotion(name, joints);
	}

	/**
	 * Filters the joint motion
	 * 
	 * @param global
	 *            convert the keys to absolute transforms while filtering
	 * @param map
	 *            the map of indices to keep (oldIndex -> newIndex)
	 * @return the filtered JointMotion
	 */
	final JointMotion filter(boolean global, HashMap map) {
		// Rebuilds the motion from the joints listed in map. The map's values must be exactly 0 to
		// map.size()-1, or temp is left with null slots or indexed out of range. Joints are
		// reused, not copied, so this motion's joints get their parentIndex changed. When global
		// is true, their keys are also made absolute.
		final int numJoints = joints.length;

		// filter
		final int numMapJoints = map.size();
		// Converting to absolute first lets a joint skip a dropped parent without losing that
		// parent's transform. The result is converted back to relative against the new parents at
		// the end.
		if (global) {
			// make absolute in-place
			relativeToAbsolute();
		}
		final Joint[] temp = new Joint[numMapJoints];
		for (int i = 0; i < numJoints; i++) {
			Integer u = (Integer) map.get(i);
			if (u != null) {
				Joint joint = joints[i];
				
				int pi = joint.parentIndex;
				if (pi >= 0) {
					Integer parentJointIndex = (Integer) map.get(pi);
					if (parentJointIndex == null && !global) {
						throw new IllegalArgumentException("global must be true to filter internal bones");
					}
					// Walks up to the nearest kept ancestor, or -1 when none is kept. For map
					// {0->0, 2->1} with chain 0 <- 1 <- 2, joint 2 ends at new index 1 with parent
					// 0.
					while (parentJointIndex == null) {
						pi = joints[pi].parentIndex;
						if (pi >= 0) {
							parentJointIndex = (Integer) map.get(pi);
						} else {
							parentJointIndex = Integer.valueOf(-1);
						}
					}

					joint.parentIndex = parentJointIndex.intValue();
				} else {
					joint.parentIndex = -1;
				}

				temp[u.intValue()] = joint;
			}
		}

		JointMotion result = new JointMotion(name, temp);
		if (global) {
			// make relative in-place
			result.absoluteToRelative();
		}

		return result;
	}

	/**
	 * Builds the skeleton tree.
	 * 
	 * @return the root node of the tree
	 */
	final Tree buildTree() {
		// Returns a root node holding null, with every joint placed below its parent. A joint
		// whose parent is -1 stays directly under the root.
		final int n = joints.length;

		// Create the root node
		final Tree dummyTree = new Tree(null);

		// connect all joints to the dummy tree
		for (int i = 0; i < n; i++) {
			// Every joint is attached before any reparenting, so reconnect can find a parent
			// regardless of array order.
			dummyTree.connect(joints[i]);
		}

		// reconnect to the joints parents
		for (int i = 0; i < n; i++) {
			final Joint j = joints[i];

			if (j.parentIndex >= 0) {
				final Joint parent = joints[j.parentIndex];
				// A false result from reconnect is treated as an inconsistent hierarchy.
				if (!dummyTree.reconnect(parent, j)) {
					throw new IllegalStateException();
				}

			}
		}

		return dummyTree;
	}

	/**
	 * Writes the joint motion to the specified output stream.
	 * 
	 * @param out
	 *            the OutputStream
	 * @param strings
	 *            list where string instances should be stored
	 * @throws IOException
	 *             if writing fails
	 */
	final void write(ByteOutputStream out, Array strings) throws IOException {
		// The leading 2 selects the pathFlag >= 2 branch in read, so the name is stored as an
		// index into strings.
		out.writeByte((byte) 2);
		out.writeInt(strings.indexOf(name));

		int numJoints = joints.length;
		out.writeInt(numJoints);
		for (int i = 0; i < numJoints; i++) {
			final Joint j = joints[i];

			out.writeByte((byte) 1);
			out.writeInt(strings.indexOf(j.name));
			out.writeInt(j.parentIndex);
			
			KeyFrame.write(out, j.keys, Transform.class);
		}
	}

	/**
	 * Remap joint indices based on the joint mapping. When calling the method,
	 * the value list contains the new joint indices and the key list the old
	 * joint indices. Hence, newIndex = map.get(oldIndex). Note that the
	 * oldIndices need to form a CONTINOUS range. Otherwise we get
	 * NPEs or some such.
	 * 
	 * @param map
	 *            deformation mapping (oldIndices -> newIndices)
	 */
	final void remapIndices(HashMap map) {
		// Every index from 0 to joints.length-1 must be a key of map. A missing one makes the
		// unboxing throw NullPointerException. Parent indices are translated before each joint
		// moves to its new slot.
		int newJointCount = joints.length;

		Joint[] newJoints = new Joint[newJointCount];

		for (int i = 0; i < newJointCount; i++) {
			Joint j = joints[i];

			if (j.parentIndex >= 0) {
				j.parentIndex = ((Integer) map.get(j.parentIndex)).intValue();
			}

			int ni = ((Integer) map.get(i)).intValue();

			newJoints[ni] = j;
		}

		// The results are copied back into the existing array because joints is final.
		for (int i = 0; i < newJointCount; i++) {
			this.joints[i] = newJoints[i];
		}
	}

	/**
	 * True when some used joint has a direct parent that is not used. usedJoints needs an entry
	 * for every joint.
	 */
	final boolean hasOrphanedJoint(boolean[] usedJoints) {
		boolean orphaned = false;
		for (int i = 0; i < joints.length; i++) {
			Joint joint = joints[i];
			if (joint.parentIndex >= 0) {
				if (usedJoints[i] && !usedJoints[joint.parentIndex]) {
					orphaned = true;
					break;
				}
			}
		}
		return orphaned;
	}

	/**
	 * Converts the shape's joint keys from absolute transforms to relative
	 * transforms.
	 */
	public final void absoluteToRelative() {
		// Leaves are stripped off the tree round by round, so each child is converted while its
		// parent's keys are still absolute. Parents are converted in a later round. The loop ends
		// when only the null root is left.
		Transform inverseLocal = new Transform();
		Mat4x4 worldMatrix = new Mat4x4();
		Mat4x4 localMatrix = new Mat4x4();

		Tree dummyTree = buildTree();

		while (true) {
			// Get all leafs
			Array leafNodes = new Array();
			leafNodes.addElements(Trees.leafs(dummyTree));

			if (leafNodes.isEmpty() || (leafNodes.size() == 1 && leafNodes.get(0) == dummyTree)) {
				break;
			}

			// Remove all leafs
			for (int i = 0; i < leafNodes.size(); i++) {
				Tree node = (Tree) leafNodes.get(i);
				dummyTree.removeNode(node);

				Joint joint = (Joint) node.get();

				if (joint != null) {
					if (joint.parentIndex >= 0) {
						Joint parent = this.joints[joint.parentIndex];

						// local = inverse(parentWorld at this key's time) * childWorld.
						for (int j = 0; j < joint.keys.size(); j++) {
							KeyData k = (KeyData) joint.keys.getIndex(j);

							Transform r = (Transform) k.value;
							r.getMatrix(localMatrix);

							parent.keys.getValue(inverseLocal, k.time);
							inverseLocal.getMatrix(worldMatrix);
							worldMatrix.inverse(worldMatrix);

							worldMatrix.multiply(worldMatrix, localMatrix);

							((Transform) k.value).setMatrix(worldMatrix);

							joint.keys.setIndex(j, k);
						}
					}
				}
			}
		}
	}

	@Override
	public final JointMotion clone() {
		Joint[] newJoints = new Joint[joints.length];
		for (int i = 0; i < newJoints.length; i++) {
			newJoints[i] = joints[i].clone();
		}

		return new JointMotion(name, newJoints);
	}

	/**
	 * Duplicates the hierarchy of this joint motion, but without the transform
	 * keys.
	 * 
	 * @param newName
	 *            the name of the new joint motion
	 * @return the new joint motion
	 */
	public final JointMotion duplicateHierarchy(String newName) {
		final int count = this.joints.length;
		final Joint[] dstJoints = new Joint[count];
		for (int i = 0; i < count; i++) {
			Joint srcJoint = this.joints[i];

			Joint dstJoint = new Joint(srcJoint.name);
			dstJoint.parentIndex = srcJoint.parentIndex;
			dstJoints[i] = dstJoint;
		}
		return new JointMotion(newName, dstJoints);
	}

	/**
	 * Returns the key of each joint in absolute values
	 * 
	 * @param keys
	 *            the keys for each joint index
	 * @param time
	 *            the key time
	 */
	public final void getAbsoluteKeys(Transform[] keys, float time) {
		// Parents must come before their children in the array, because keys[parentIndex] has to
		// be absolute already when a child reads it. keys must hold one allocated Transform per
		// joint.
		Transform tempKey = MemoryAllocator.allocTransform();

		final int n = joints.length;
		for (int i = 0; i < n; i++) {
			Joint joint = joints[i];

			joint.keys.getValue(tempKey, time);

			Transform key = keys[i];
			key.set(tempKey);

			if (joint.parentIndex >= 0) {
				Transform parentKey = keys[joint.parentIndex];

				key.multiply(parentKey, key);
			}
		}
		MemoryAllocator.free(tempKey);
	}

	public final void getAbsoluteMatrices(Mat4x4[] result, float time) {
		Transform tempKey = MemoryAllocator.allocTransform();

		final int n = joints.length;
		for (int i = 0; i < n; i++) {
			Joint joint = joints[i];

			joint.keys.getValue(tempKey, time);

			Mat4x4 dst = result[i];
			tempKey.getMatrix(dst);

			if (joint.parentIndex >= 0) {
				Mat4x4 parentMatrix = result[joint.parentIndex];

				// This needs the same parent-before-child order as getAbsoluteKeys.
				dst.multiply3x4(parentMatrix, dst);
			}
		}
		MemoryAllocator.free(tempKey);
	}

	public final void getAbsoluteMatrix(Mat4x4 result, int startIndex, float time) {
		// Multiplies each ancestor onto the left of result, from startIndex up to the root. The
		// caller must set result beforehand, usually to identity. A negative startIndex leaves
		// result unchanged.
		Transform tempKey = MemoryAllocator.allocTransform();
		Mat4x4 temp = MemoryAllocator.allocMat();
		// walk up the parent chain
		for (int i = startIndex; i >= 0; i = joints[i].parentIndex) {
			joints[i].keys.getValue(tempKey, time);
			tempKey.getMatrix(temp);
			result.multiply3x4(temp, result);
		}
		MemoryAllocator.free(tempKey);
		MemoryAllocator.free(temp);
	}

	/**
	 * Returns the child joints of the specified one.
	 */
	public final Array getChilds(final Joint joint) {
		Array result = new Array();

		// A joint not in this motion yields an empty list. Comparison is by reference.
		int ji = indexOf(joint);
		if (ji >= 0) {
			Joint[] joints = this.joints;
			for (Joint j : joints) {
				if (j.parentIndex >= 0 && j.parentIndex == ji) {
					result.add(j);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first joint with that name, or null.
	 */
	public final Joint getJoint(String jointName) {
		Joint result = null;
		Joint[] joints = this.joints;
		for (Joint joint : joints) {
			if (joint.name.equals(jointName)) {
				result = joint;
				break;
			}
		}
		return result;
	}

	public final String getName() {
		return name;
	}

	public final int getNumJoints() {
		return joints.length;
	}

	/**
	 * Returns the key of each joint in local values.
	 */
	public final void getRelativeKeys(Transform[] keys, float time) {
		final int n = joints.length;
		for (int i = 0; i < n; i++) {
			Joint joint = joints[i];

			Transform key = keys[i];
			joint.keys.getValue(key, time);
		}
	}

	/**
	 * Returns the key of each joint in local values.
	 */
	public final void getRelativeKeys(Transform[] keys, AnimNode animNode) {
		final int n = joints.length;
		for (int i = 0; i < n; i++) {
			Joint joint = joints[i];

			Transform key = keys[i];
			joint.keys.getValue(key, animNode);
		}
	}

	/**
	 * Returns the index of the specified joint.
	 */
	public final int indexOf(Joint joint) {
		for (int i = 0; i < joints.length; i++) {
			if (joints[i] == joint) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the joint with the specified name.
	 */
	public final int indexOf(String jointName) {
		for (int i = 0; i < joints.length; i++) {
			if (joints[i].name.equals(jointName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Inserts all key times into the given set.
	 * 
	 * @param times
	 *            the set to store the key times
	 */
	public final void listKeyTimes(Set times) {
		for (Joint j : joints) {
			j.keys.listKeyTimes(times);
		}
	}

	/**
	 * Inserts all key times into the given set.
	 * 
	 * @param times
	 *            the set to store the key times
	 */
	public final void listKeyTimes(Set times, Animation clip) {
		for (Joint j : joints) {
			j.keys.listKeyTimes(times, clip);
		}
	}

	/**
	 * Converts the shape's joint keys from relative transforms to absolute
	 * transforms.
	 */
	public final void relativeToAbsolute() {
		// Works in array order, so a parent must precede its children to be absolute when they are
		// processed. Keys are multiplied in place.
		Transform inverseLocal = new Transform();
		int n = joints.length;
		// Create list of keyTimes
		TreeSet keyTimes = new TreeSet();
		KeyRange range = new KeyRange();

		for (int i = 0; i < n; i++) {
			Joint j = this.joints[i];

			if (j.parentIndex >= 0) {
				Joint parent = this.joints[j.parentIndex];

				// Get all keyTimes of the parent
				keyTimes.clear();
				parent.keys.listKeyTimes(keyTimes);

				// insert all parent keyTimes into the child
				j.keys.insertTimes(keyTimes);

				for (int x = 0; x < j.keys.size(); x++) {
					KeyData k = (KeyData) j.keys.getIndex(x);

					// Find the parent key at this time
					parent.keys.getKeyRange(range, k.time);

					Transform r = (Transform) range.getValue(inverseLocal);
					((Transform) k.value).multiply(r, (Transform) k.value);

					j.keys.setIndex(x, k);
				}
			}
		}
	}

	@Override
	public final String toString() {
		return name;
	}
}

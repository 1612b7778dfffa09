/*
 * Retargets a source motion onto the model's skeleton one frame at a time. retargetFrame starts
 * from a copy of bindMotion and builds a goal pose with retargetPose. It then walks the pinned
 * joints, rotating the nearest pinned ancestor or a pivot so the chains between them point toward
 * the goal. Finally it writes the rotations and a scaled root offset into key n of outputMotion.
 * pinned, restOffsets, restLengths, bindMotion and outputMotion, and referenceMotion when adjust
 * is set, are not set by the constructor and must be assigned before retargetFrame runs.
 */
package app.render;

import com.ixledex.animation.KeyData;
import com.ixledex.math.Line;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.util.Array;
import com.ixledex.visibility.Sphere;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class Retargeter {

    public final Model model;

    public final Motion motion;

    public final JointMotion jointMotion;

    /**
     * Multiplies only the root position change written to outputMotion; rotations are not scaled.
     */
    public float unitScale;

    /**
     * Receives the result. retargetFrame overwrites key n of each joint below the goal pose's
     * joint count, so those keys must already exist.
     */
    public JointMotion outputMotion;

    /**
     * Maps a model joint name to a source joint name; lookupJoint returns null for names without
     * an entry.
     */
    private final Map nameMap;

    /**
     * When set, pinned joints with no pinned descendants also receive the goal's local rotation
     * change relative to referenceMotion.
     */
    private final boolean adjustRotation;

    /**
     * Starting pose copied at the start of every frame; its root key 0 position is also the
     * reference for the root offset.
     */
    public JointMotion bindMotion;

    /**
     * Read only when adjustRotation is set: key 0 rotation of joint i is the baseline the goal
     * joint's local rotation is compared with.
     */
    public JointMotion referenceMotion;

    /**
     * Indexed by the joint being rotated (pivot or nearest pinned ancestor); subtracted from the
     * twist measured on the working pose.
     */
    public float[] restOffsets;

    /**
     * Indexed by the nearest pinned ancestor; subtracted from the twist measured on the goal pose.
     */
    public float[] restLengths;

    public final boolean preserveOrientation;

    /**
     * Per-joint flags in skeleton index order. Pinned joints take source placements in
     * retargetPose and drive the chain alignment in retargetFrame.
     */
    public boolean[] pinned;

    public final Set endEffectors;

    public final boolean keepRoot;

    public JointMotion tempMotion;

    public Retargeter(final Model model,
                      final Motion motion,
                      final JointMotion jointMotion,
                      final Map nameMap,
                      final Set endEffectors,
                      final boolean keepRoot,
                      final boolean adjust,
                      final boolean preserveOrientation) {
        // retargetFrame scales root offsets by this value as is, so the 1.0 default takes effect
        // if it is never reassigned.
        this.unitScale = 1.0f;
        this.model = model;
        this.motion = motion;
        this.jointMotion = jointMotion;
        this.nameMap = nameMap;
        this.endEffectors = endEffectors;
        this.keepRoot = keepRoot;
        this.adjustRotation = adjust;
        this.preserveOrientation = preserveOrientation;
    }

    /**
     * Composes the chain's local transforms from index 1 on to get its end position, normalizes it
     * in out as the twist axis, and multiplies the rotations of the same joints. The product is
     * split around that axis; the angle of the second part is returned, negated when its axis
     * points against out. Callers reuse out as the axis to correct twist about.
     */
    public static final float measureTwist(final Array chainA, final Vec3 out) {
        // Compute orientation
        final Quat orientation = new Quat();
        Retargeter.accumulateChainPosition(chainA, out, false);
        final Quat rot = new Quat();
        orientation.setIdentity();
        for (int i = 1, n = chainA.size(); i < n; ++i) {
            ((Transform) ((Joint) chainA.get(i)).keys.getValueAt(0)).getRotation(rot);
            orientation.multiply(orientation, rot);
        }

        // Measure twist
        out.normalize();
        final Quat decomp1 = new Quat();
        final Quat decomp2 = new Quat();
        orientation.getTwistDecomposition(decomp1, decomp2, out);
        final Vec3 axis = new Vec3();
        final float angle = decomp2.getAxisAngle(axis);
        return MathFunc.sign(axis.dot(out)) * angle;
    }

    /**
     * Walks from joint's parent toward the root, passing only through joints that have at most one
     * child and a set flag. It returns the root when the walk reaches it, otherwise null. Example:
     * for root R, then A, then joint, the result is R when A has one child and flags[A] is set,
     * and null if A has a second child. The root's own flag and child count are not checked.
     */
    public static final Joint findPinnedAncestor(final JointMotion jm, final Joint joint, final int n, final boolean[] flags) {
        // The condition reduces to: parentIndex >= 0 and (flags[n] or flags[parentIndex]).
        final boolean b = (joint.parentIndex >= 0 && flags[n]) || (joint.parentIndex >= 0 && !flags[n] && flags[joint.parentIndex]);
        Joint ancestor = null;
        if (b) {
            ancestor = jm.joints[joint.parentIndex];
            while (ancestor.parentIndex >= 0) {
                if (jm.getChilds(ancestor).size() <= 1 && flags[jm.indexOf(ancestor)]) {
                    ancestor = jm.joints[ancestor.parentIndex];
                } else {
                    ancestor = null;
                    break;
                }
            }
        }
        return (b && ancestor != null && ancestor.parentIndex == -1) ? ancestor : null;
    }

    /**
     * Builds a new hierarchy named name in the same joint order. Each joint gets key 0's time from
     * jointMotion and the clone() of that key's transform.
     */
    public static final JointMotion copyHierarchyWithKeys(final String name, final JointMotion jointMotion) {
        final int length = jointMotion.joints.length;
        final JointMotion duplicateHierarchy = jointMotion.duplicateHierarchy(name);
        for (int i = 0; i < length; ++i) {
            final Joint joint = jointMotion.joints[i];
            final Joint joint2 = duplicateHierarchy.joints[i];
            final KeyData key = joint.keys.getIndex(0);
            joint2.keys.insert(key.time, ((Transform) key.value).clone());
        }
        return duplicateHierarchy;
    }

    /**
     * Walks up through parentIndex from value until joint (matched on name) is reached, or until parentIndex is -1
     * when joint is null. After the reverse, the stop joint is first and value is last. A joint
     * that is never reached leads to indexing joints with -1.
     */
    public static final Array getChain(final JointMotion jointMotion, final Joint joint, Joint value) {
        final Array list = new Array();
        while (true) {
            list.add(value);
            if ((joint != null && value.name == joint.name) || (joint == null && value.parentIndex == -1)) {
                break;
            }
            value = jointMotion.joints[value.parentIndex];
        }
        Collections.reverse(list);
        return list;
    }

    /**
     * Sets out to R⁻¹·in·R, with R the transform's rotation: first inverse times in, then times R.
     * retargetFrame uses it to express an absolute-space rotation in a joint's own frame before
     * appending it.
     */
    public static final void conjugateRotation(final Transform transform, final Quat in, final Quat out) {
        final Quat rotation = new Quat();
        transform.getRotation(rotation);
        final Quat inverse = rotation.clone();
        inverse.invert();
        out.multiply(inverse, in);
        out.multiply(out, rotation);
    }

    /**
     * Appends value after the joint's existing key 0 rotation and stores the transform back at key
     * 0.
     */
    public static final void applyRotation(final Joint joint, final Quat value) {
        final Quat tmp = new Quat();
        final Transform blame = ((Transform) joint.keys.getValueAt(0));
        final Transform blameTransform = blame;
        blameTransform.getRotation((tmp));
        tmp.multiply(tmp, value);
        blame.setRotation((tmp));
        joint.keys.setValueAt(0, blame);
    }

    /**
     * Finds quat, the rotation that best carries the current placements (array) of the joints in
     * list onto their goal placements (array2), measured from joint n. It starts from the shortest
     * rotation taking in to in2. Then, in each of two passes, it measures every joint's remaining
     * angle about in and appends the mean of those angles about in. retargetFrame calls it only
     * for lists of more than one joint.
     */
    public static final void alignChain(final JointMotion jointMotion, final int n, final Array list, final Transform[] array, final Transform[] array2, final Vec3 in, final Vec3 in2, final Quat quat) {
        final Vec3 tmp = new Vec3();
        final Vec3 tmp2 = new Vec3();
        final Vec3 tmp3 = new Vec3();
        final Vec3 tmp4 = new Vec3();
        final Vec3 tmp5 = new Vec3();
        final Vec3 tmp6 = new Vec3();
        final Quat tmp7 = new Quat();
        final int size = list.size();
        quat.setVectorRotation(in, in2);
        for (int i = 0; i < 2; ++i) {
            final Quat inverse = new Quat();
            inverse.set(quat);
            inverse.invert();
            final float[] array3 = new float[size];

            // Measure each joint's angle around the axis between source and target
            array[n].getPosition(tmp2);
            array2[n].getPosition(tmp5);
            for (int j = 0; j < size; ++j) {
                final int index = jointMotion.indexOf((Joint) list.get(j));
                array[index].getPosition(tmp3);
                tmp.subtract(tmp3, tmp2);
                array2[index].getPosition(tmp4);
                tmp6.subtract(tmp4, tmp5);
                // Undo the rotation found so far on the goal offset, so the angle measured is only
                // what remains.
                inverse.rotate(tmp6, tmp6);
                Vec3 tmp8 = new Vec3();
                tmp8.project(in, tmp);
                tmp8.subtract(tmp, tmp8);
                Vec3 tmp9 = new Vec3();
                tmp9.project(in, tmp6);
                tmp9.subtract(tmp6, tmp9);
                // Angle from the current offset to the goal offset, both with their component
                // along in removed.
                array3[j] = tmp8.angleOriented(tmp9, in);
            }

            // Wrap angles around their mean until none is more than PI away
            final float[] array4 = new float[size];
            final float[] array5 = new float[size];
            System.arraycopy(array3, 0, array4, 0, size);
            while (true) {
                float n2 = 0.0f;
                for (int k = 0; k < size; ++k) {
                    n2 += array4[k];
                }
                final float n3 = n2 / size;
                int n4 = 0;
                for (int l = 0; l < size; ++l) {
                    array5[l] = array4[l] - n3;

                    // Example: angles 3.0, -3.0 and 3.0 have mean 1.0. The -3.0 lies 4.0 away, so
                    // it becomes -3.0 + 2π ≈ 3.283. The new mean, about 3.094, has no angle more
                    // than π away, so that mean is applied.
                    if (MathFunc.abs(array5[l]) > 3.1415927F) {
                        array4[l] -= MathFunc.sign(array4[l]) * 2.0f * 3.1415927F;
                        ++n4;
                    }
                }
                if (n4 == 0) {
                    // A mean of exactly zero leaves quat unchanged.
                    if (n3 != 0.0f) {
                        tmp7.setAxisAngle(in, n3);
                        quat.multiply(quat, tmp7);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Multiplies, in chain order, transforms built from only the position and rotation of each
     * joint's key 0, starting at index 0 or 1, and writes the product's position to out.
     * measureTwist skips the first joint; the free-chain case in retargetFrame includes the root.
     */
    private static void accumulateChainPosition(final Array list, final Vec3 out, final boolean includeRoot) {
        final Transform accumulator = new Transform();
        final Transform item = new Transform();
        final Vec3 r0 = new Vec3();
        final Quat r1 = new Quat();
        for (int i = includeRoot ? 0 : 1, n = list.size(); i < n; ++i) {
            final Transform blame = (Transform) ((Joint) list.get(i)).keys.getValueAt(0);
            item.setIdentity();
            item.setPosition(blame.getPosition(r0));
            item.setRotation(blame.getRotation(r1));
            accumulator.multiply(accumulator, item);
        }
        (accumulator).getPosition(out);
    }

    /**
     * Depth-first search: a pinned joint is added and its subtree is not searched further, so only
     * the first pinned joint on each branch is collected.
     */
    private final void collectPinned(final Array array, final JointMotion jointMotion, final Joint joint) {
        if (this.pinned[jointMotion.indexOf(joint)]) {
            array.add(joint);
        } else {
            final Iterator<Joint> iterator = jointMotion.getChilds(joint).iterator();
            while (iterator.hasNext()) {
                this.collectPinned(array, jointMotion, iterator.next());
            }
        }
    }

    /**
     * With more than one joint in list, writes normals of the plane through up to three of their
     * positions, current (array) into vec3 and goal (array2) into vec4, and returns true; in a
     * longer list only the first three count. With zero or one joint, writes the normalized
     * direction from joint n2 to joint n in each pose and returns false. False selects the
     * shortest-arc rotation and twist correction in retargetFrame.
     */
    public static final boolean computeAxis(final JointMotion jointMotion, final int n, final int n2, final Array list, final Transform[] array, final Transform[] array2, final Vec3 vec3, final Vec3 vec4) {
        boolean value;
        if (list.size() > 1) {
            final Vec3 tmp = new Vec3();
            final Vec3 tmp2 = new Vec3();
            final Vec3 tmp3 = new Vec3();
            final Vec3 tmp4 = new Vec3();
            final Vec3 tmp5 = new Vec3();
            final Vec3 tmp6 = new Vec3();
            final Vec3 tmp7 = new Vec3();
            final Vec3 tmp8 = new Vec3();
            // With two joints, joint n2 serves as the third point of the plane.
            vec3.setZero();
            vec4.setZero();

            // Plane normals of the source and target positions (Newell's method)
            for (int length = list.size(), min = (length == 2) ? 3 : MathFunc.min(length, 3), i = 0; i < min; ++i) {
                int index;
                if (length == 2 && i == 2) {
                    index = n2;
                } else {
                    index = jointMotion.indexOf((Joint) list.get(i));
                }
                array[index].getPosition(tmp2);
                array2[index].getPosition(tmp5);
                // The modulo closes the loop, so the last point pairs with the first.
                final int next = (i + 1) % min;
                int index2;
                if (length == 2 && next == 2) {
                    index2 = n2;
                } else {
                    index2 = jointMotion.indexOf((Joint) list.get(next));
                }
                array[index2].getPosition(tmp3);
                array2[index2].getPosition(tmp6);
                vec3.x += (tmp2.y - tmp3.y) * (tmp2.z + tmp3.z);
                vec3.y += (tmp2.z - tmp3.z) * (tmp2.x + tmp3.x);
                vec3.z += (tmp2.x - tmp3.x) * (tmp2.y + tmp3.y);
                vec4.x += (tmp5.y - tmp6.y) * (tmp5.z + tmp6.z);
                vec4.y += (tmp5.z - tmp6.z) * (tmp5.x + tmp6.x);
                vec4.z += (tmp5.x - tmp6.x) * (tmp5.y + tmp6.y);
            }
            vec3.normalize();
            vec4.normalize();
            value = true;
        } else {
            final Vec3 tmp9 = new Vec3();
            final Vec3 tmp10 = new Vec3();
            final Vec3 tmp11 = new Vec3();
            final Vec3 tmp12 = new Vec3();
            final Transform transform = array[n];
            final Transform transform2 = array[n2];
            vec3.subtract(transform.getPosition(tmp9), transform2.getPosition(tmp10));
            vec3.normalize();
            final Transform transform3 = array2[n];
            final Transform transform4 = array2[n2];
            vec4.subtract(transform3.getPosition(tmp11), transform4.getPosition(tmp12));
            vec4.normalize();
            value = false;
        }
        return value;
    }

    /**
     * Handles a zero direction or normal: when either vector's length is below 1e-5, no rotation
     * is computed. The joints from below joint2 down to joint are flagged in array2, joint n is
     * marked finished in array, and true tells the caller to skip it.
     */
    public static final boolean tryAlignChain(final JointMotion jointMotion, final int n, final Joint joint, final Joint joint2, final Vec3 vec3, final Vec3 vec4, final boolean[] array, final boolean[] array2) {
        boolean value = false;
        if ((vec3.distance(Vec3.zero) < 1.0E-5f || vec4.distance(Vec3.zero) < 1.0E-5f) ? true : false) {
            final Array chain = getChain(jointMotion, joint2, joint);
            chain.remove(0);
            final Iterator iterator = chain.iterator();
            while (iterator.hasNext()) {
                array2[jointMotion.indexOf((Joint) iterator.next())] = true;
            }
            array[n] = true;
            value = true;
        }
        return value;
    }

    public static final Transform[] createTransforms(final int n) {
        final Transform[] array = new Transform[n];
        for (int i = 0; i < n; ++i) {
            array[i] = new Transform();
        }
        return array;
    }

    /**
     * Returns the closest pinned joint above joint, or null once parentIndex goes below zero.
     */
    public final Joint findNearestPinned(JointMotion jm, Joint joint) {
        Joint ancestor;
        while (true) {
            if (joint.parentIndex < 0) {
                ancestor = null;
                break;
            }
            final int parentIndex = joint.parentIndex;
            ancestor = jm.joints[parentIndex];
            if (this.pinned[parentIndex]) {
                break;
            }
            joint = ancestor;
        }
        return ancestor;
    }

    /**
     * Builds the goal pose: a copy of the model skeleton's bind pose in which each pinned joint
     * takes the absolute placement, at time n, of the source joint nameMap maps its name to.
     * Unpinned joints keep their bind absolute placement when converted back to relative keys.
     * Every pinned joint's name is assumed to map to a joint of jointMotion.
     */
    public final JointMotion retargetPose(final String name, final JointMotion jointMotion, final float n) {
        final JointMotion a = copyHierarchyWithKeys(name, this.model.skeleton.getBindPose());
        final int length = a.joints.length;

        // Compute absolute target and output matrices
        final Transform[] absoluteKeys = createTransforms(jointMotion.joints.length);
        jointMotion.getAbsoluteKeys(absoluteKeys, n);
        // Absolute keys let pinned joints be overwritten directly with the source's absolute
        // transforms.
        a.relativeToAbsolute();

        // Copy pin keys
        for (int i = 0; i < length; ++i) {
            if (this.pinned[i]) {
                final Joint joint = a.joints[i];
                final Transform transformIn = absoluteKeys[jointMotion.indexOf((Joint) (this.lookupJoint(joint.name, jointMotion)))];
                final Transform transformOut = ((Transform) joint.keys.getValueAt(0));
                transformOut.set(transformIn);
                joint.keys.setValueAt(0, transformOut);
            }
        }
        a.absoluteToRelative();
        return a;
    }

    /**
     * Computes output frame n from source time n2. a is the working pose that gets edited; b is
     * the goal. b's joints and e2 are indexed with a's indices, so bindMotion and the model's bind
     * pose must list the same joints in the same order.
     */
    public final void retargetFrame(final int n, final float n2) {
        final JointMotion a = copyHierarchyWithKeys("", this.bindMotion);
        final JointMotion b = this.retargetPose("", this.motion.jointMotion, n2);
        final int length = b.joints.length;
        final int length2 = a.joints.length;

        // Compute absolute target/output matrices
        final Transform[] e = createTransforms(length2);
        final Transform[] e2 = createTransforms(length2);
        b.getAbsoluteKeys(e2, 0.0f);

        // Setup bookkeeping structures
        final boolean[] array = new boolean[length2];
        final boolean[] array2 = new boolean[length2];
        final boolean[] array3 = new boolean[length2];
        final Vec3 tmp = new Vec3();
        final Vec3 tmp2 = new Vec3();
        final Vec3 tmp3 = new Vec3();
        final Vec3 tmp4 = new Vec3();
        final Vec3 tmp5 = new Vec3();
        final Vec3 tmp6 = new Vec3();
        final Vec3 tmp7 = new Vec3();
        final Quat tmp8 = new Quat();
        final Quat tmp9 = new Quat();
        final Quat tmp10 = new Quat();
        final Quat tmp11 = new Quat();
        final Quat tmp12 = new Quat();
        final Quat tmp13 = new Quat();

        // Align joint chains
        for (int i = 0; i < length2; ++i) {
            // Only unfinished pinned joints are processed, in joint index order.
            if (array3[i] || !this.pinned[i]) continue;
            final Joint joint = a.joints[i];
            final Joint joint2 = b.joints[i];
            final Joint nearestPinned;
            final int pinnedIndex;
            final Joint joint3;
            int pivotIndex = -1;
            Joint pivot = null;
            if (joint.parentIndex >= 0) {
                nearestPinned = this.findNearestPinned(a, joint);
                pinnedIndex = a.indexOf(nearestPinned);
                joint3 = (pinnedIndex >= 0) ? b.joints[pinnedIndex] : null;
                // Pivot is the first chain joint with a single pinned descendant
                if (nearestPinned != null) {
                    // The chain runs from nearestPinned down to joint, and its last entry, joint
                    // itself, is excluded from the search. Example: nearestPinned H has pinned
                    // descendants L and R. On the path H, S, E, L, H collects both but S collects
                    // only L, so S is the pivot.
                    final Array chain = getChain(a, nearestPinned, joint);
                    for (int n4 = chain.size() - 1, j = 0; j < n4; ++j) {
                        final Joint item = (Joint) chain.get(j);
                        if (this.collectPinnedDescendants(a, item).size() == 1) {
                            pivotIndex = a.indexOf(item);
                            pivot = item;
                            break;
                        }
                    }
                }
            } else {
                nearestPinned = null;
                pinnedIndex = -1;
                joint3 = null;
            }

            // If no restriction then it's a free chain
            if (nearestPinned == null) {
                final Array chain2 = getChain(a, null, joint);
                if (this.isChainFree(a, chain2)) {
                    // Only interior joints are flagged: the root (first) and joint (last) are not.
                    for (int k = 1; k < chain2.size() - 1; ++k) {
                        array2[a.indexOf((Joint) chain2.get(k))] = true;
                    }
                    if (this.pinned[i]) {
                        final Array chain3 = getChain(b, null, joint2);
                        // The gap between joint's accumulated position in the goal and in the
                        // working pose is added to the root's position, so the whole skeleton
                        // shifts. For a pinned root the chain is the root alone.
                        accumulateChainPosition(chain2, tmp2, true);
                        accumulateChainPosition(chain3, tmp3, true);
                        tmp3.subtract(tmp2);
                        final Joint joint5 = (Joint) chain2.get(0);
                        final Transform transform = ((Transform) joint5.keys.getValueAt(0));
                        transform.getPosition(tmp);
                        tmp.add(tmp3);
                        transform.setPosition(tmp);
                        joint5.keys.setValueAt(0, transform);
                    }
                }
            } else if (array[pinnedIndex] ? (pivotIndex != -1 && !array[pivotIndex]) : !array[pinnedIndex]) {
                final boolean pinnedDone = array[pinnedIndex];
                // n5 and joint6 name the joint that will be rotated: the pivot when the ancestor
                // is already done, else the ancestor.
                final int n5 = pinnedDone ? pivotIndex : pinnedIndex;
                final Joint joint6 = pinnedDone ? pivot : nearestPinned;
                a.getAbsoluteKeys(e, 0.0f);
                final Array collectPinnedDescendants = this.collectPinnedDescendants(a, nearestPinned);

                // Compute target direction vectors
                boolean b2;
                // With the ancestor fixed only the pivot may turn, so the pivot-to-joint length is
                // kept. The joint's new place is where a line from the ancestor, along the goal's
                // ancestor-to-joint direction, meets a sphere around the pivot with that length.
                // tmp4 is the current pivot-to-joint offset and tmp5 the pivot-to-intersection
                // offset.
                if (pinnedDone) {
                    final Vec3 tmp14 = new Vec3();
                    final Vec3 tmp15 = new Vec3();
                    final Transform transform2 = e[i];
                    final Transform transform3 = e[pinnedIndex];
                    final Transform transform4 = e[pivotIndex];
                    final Transform[] b3 = e2;
                    final Transform transform5 = b3[i];
                    final Transform transform6 = b3[pinnedIndex];
                    final Vec3 tmp16 = new Vec3();
                    transform4.getPosition(tmp16);
                    final Vec3 tmp17 = new Vec3();
                    transform3.getPosition(tmp17);
                    final Vec3 out = new Vec3();
                    out.subtract(transform5.getPosition(tmp14), transform6.getPosition(tmp15));
                    tmp4.subtract(transform2.getPosition(tmp14), transform4.getPosition(tmp15));

                    final Sphere sphere = new Sphere(tmp16, tmp4.magnitude());
                    final Line line = new Line();
                    line.setDirection(tmp17, out);
                    final Vec3[] intersection = sphere.intersection(line);
                    boolean found;
                    switch (intersection.length) {
                        case 1: {
                            tmp5.subtract(intersection[0], tmp16);
                            found = true;
                            break;
                        }
                        case 2: {
                            tmp14.subtract(intersection[0], tmp16);
                            tmp15.subtract(intersection[1], tmp16);
                            // With two hits, the one further along the goal direction is kept.
                            if (tmp14.dot(out) > tmp15.dot(out)) {
                                tmp5.set(tmp14);
                                found = true;
                                break;
                            }
                            tmp5.set(tmp15);
                            found = true;
                            break;
                        }
                        default: {
                            found = false;
                            break;
                        }
                    }
                    // Without an intersection the joint is skipped and stays unfinished for this
                    // frame.
                    if (!found) {
                        continue;
                    }
                    b2 = false;
                } else {
                    b2 = computeAxis(a, i, pinnedIndex, collectPinnedDescendants, e, e2, tmp4, tmp5);
                }

                if (tryAlignChain(a, i, joint, nearestPinned, tmp4, tmp5, array3, array2)) {
                    continue;
                }

                // Load pivot rotation
                final KeyData pivotKey = joint6.keys.getIndex(0);
                final Transform transform7 = ((Transform) pivotKey.value);
                // tmp10 is the rotated joint's current local rotation; the corrections below are
                // appended to it.
                transform7.getRotation(tmp10);

                // Compute chain rotation
                if (b2) {
                    alignChain(a, n5, collectPinnedDescendants, e, e2, tmp4, tmp5, tmp8);
                } else {
                    tmp8.setVectorRotation(tmp4, tmp5);
                }
                if (!tmp8.isIdentity()) {
                    // tmp8 is an absolute-space rotation; conjugating by the joint's absolute
                    // transform makes it local before it is appended.
                    conjugateRotation(e[n5], tmp8, tmp9);
                    tmp10.multiply(tmp10, tmp9);
                }

                // Try to compensate twist if present
                if (!b2) {
                    final Array chain4 = getChain(a, joint6, joint);
                    final Array chain5 = getChain(b, joint3, joint2);

                    final float measureTwist = measureTwist(chain4, tmp6);
                    final float measureTwist2 = measureTwist(chain5, tmp7);
                    // Example: a goal twist of 0.5 with restLengths 0.1, and a working twist of
                    // 0.2 with restOffsets 0.0, give n6 = 0.4 − 0.2 = 0.2 radians, applied about
                    // tmp6, the working chain's axis.
                    final float n6 = measureTwist2 - this.restLengths[pinnedIndex] - (measureTwist - this.restOffsets[n5]);
                    if (n6 != 0.0f) {
                        tmp11.setAxisAngle(tmp6, n6);
                        tmp10.multiply(tmp10, tmp11);
                    }
                }

                // Set rotation key
                final Joint pinnedAncestor = findPinnedAncestor(a, nearestPinned, pinnedIndex, array2);
                if (pinnedAncestor != null) {
                    final int index = a.indexOf(pinnedAncestor);
                    conjugateRotation(e[index], tmp8, tmp9);
                    applyRotation(pinnedAncestor, tmp9);
                    array[index] = true;
                    array[n5] = true;
                } else {
                    transform7.setRotation(tmp10);
                    joint6.keys.setIndex(0, pivotKey);
                    array[n5] = true;
                }
                array3[i] = true;
                // True when joint has no pinned descendants, so it ends a pinned branch.
                final boolean empty = collectPinnedDescendants(a, joint).isEmpty();

                // Adapt unpinned part rotation
                if (this.adjustRotation && empty) {
                    final Transform blame = ((Transform) this.referenceMotion.joints[i].keys.getValueAt(0));
                    final Transform anotherBlame = ((Transform) joint2.keys.getValueAt(0));
                    blame.getRotation(tmp12);
                    anotherBlame.getRotation(tmp13);
                    tmp9.set(tmp12);
                    tmp9.invert();
                    tmp9.multiply((tmp9), tmp13);
                    final Transform transform8 = e2[i];
                    final Quat tmp18 = new Quat();
                    (transform8).getRotation((tmp18));
                    final Quat tmp19 = (tmp18.clone());
                    tmp19.invert();
                    tmp9.multiply((tmp18), tmp9);
                    tmp9.multiply(tmp9, (tmp19));
                    conjugateRotation(e[i], tmp9, tmp9);
                    applyRotation(joint, tmp9);
                }
            }
        }

        // Copy rotations and the scaled root offset to output motion
        final Quat tmp20 = new Quat();
        final Vec3 tmp21 = new Vec3();
        final Vec3 tmp22 = new Vec3();
        final Vec3 a2 = new Vec3();
        // Every joint's rotation is copied. Only joints with parentIndex of -1 also get a position change.
        for (int l = 0; l < length; ++l) {
            final Transform blame2 = ((Transform) a.joints[l].keys.getValueAt(0));
            final Joint joint8 = this.outputMotion.joints[l];
            final Transform transform9 = ((Transform) joint8.keys.getValueAt(n));
            (blame2).getRotation((tmp20));
            transform9.setRotation((tmp20));
            if (joint8.parentIndex == -1) {
                final Transform blame3 = ((Transform) this.bindMotion.joints[l].keys.getValueAt(0));
                (blame2).getPosition((tmp21));
                (blame3).getPosition((tmp22));
                // Example: a working root at (0, 1.2, 0), a bind root at (0, 1, 0) and unitScale
                // 0.01 add (0, 0.002, 0) to the output key's existing position.
                tmp21.subtract(tmp22);
                tmp21.multiply(this.unitScale);
                (transform9).getPosition((a2));
                a2.add(tmp21);
                transform9.setPosition(a2);
            }
            joint8.keys.setValueAt(n, transform9);
        }
    }

    /**
     * Only entries before the last are checked, so the chain's end joint may itself be pinned;
     * lists of zero or one entry count as free.
     */
    public final boolean isChainFree(final JointMotion jointMotion, final Array list) {
        boolean value = true;
        for (int i = 0; i < list.size() - 1; ++i) {
            if (this.pinned[jointMotion.indexOf((Joint) list.get(i))]) {
                value = false;
                break;
            }
        }
        return value;
    }

    public final Joint lookupJoint(final String key, final JointMotion jointMotion) {
        // Translates a model joint name through nameMap before resolving it in jointMotion.
        final String s = (String) this.nameMap.get(key);
        return (s == null) ? null : jointMotion.getJoint(s);
    }

    /**
     * The joint itself is not tested, only its subtrees, so a pinned joint reports the nearest
     * pinned joints below it.
     */
    public final Array collectPinnedDescendants(final JointMotion jointMotion, final Joint joint) {
        final Array array = new Array();
        final Iterator<Joint> iterator = jointMotion.getChilds(joint).iterator();
        while (iterator.hasNext()) {
            this.collectPinned(array, jointMotion, iterator.next());
        }
        return array;
    }
}

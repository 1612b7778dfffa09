/*
 * Builds a three-joint motion in which each joint has one position key at index 0. It sets up a
 * Biped whose left and right leg chains and symmetry pair name the two leg joints, mirrors the
 * motion across the plane x = 0, then reads each leg's key back. The helper joint() writes the key
 * that position() later reads.
 */
package com.ixledex.model.util;

import static org.junit.Assert.assertEquals;

import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;

import org.junit.Test;

public class BipedTest
{
	private static Joint joint(String name, int parent, float x, float y)
	{
		Joint joint = new Joint(name);
		// The pelvis takes -1 as the root, and both legs point at index 0, the pelvis.
		joint.parentIndex = parent;
		Transform key = new Transform();
		key.setPosition(new Vec3(x, y, 0));
		joint.keys.insert(0, key);
		return joint;
	}

	private static Vec3 position(Joint joint)
	{
		Transform key = new Transform();
		joint.keys.getValue(key, 0);
		return key.getPosition(new Vec3());
	}

	/** Mirrored about x = 0, the left leg takes the right leg's pose and the other way round. */
	@Test
	public void mirrorSwapsTheLegsAcrossThePlane()
	{
		// legL starts at (1, 0) and legR at (-1, 2). Swapped and reflected in x = 0, legL becomes
		// (1, 2) and legR becomes (-1, 0).
		JointMotion walk = new JointMotion("walk", new Joint[] { joint("pelvis", -1, 0, 0), joint("legL", 0, 1, 0), joint("legR", 0, -1, 2) });
		Biped biped = new Biped("spine", "pelvis");
		biped.legL.jointNames.add("legL");
		biped.legR.jointNames.add("legR");
		biped.symmetries.add(new Biped.BipedSymmetry("legL", "legR"));
		Plane plane = new Plane();
		// A normal along x through the origin gives the plane x = 0.
		plane.setFromNormal(Vec3.axisX, Vec3.zero);

		biped.mirror(walk, plane);

		assertEquals(1f, position(walk.getJoint("legL")).x, 1e-5f);
		assertEquals(2f, position(walk.getJoint("legL")).y, 1e-5f);
		assertEquals(-1f, position(walk.getJoint("legR")).x, 1e-5f);
		assertEquals(0f, position(walk.getJoint("legR")).y, 1e-5f);
	}
}

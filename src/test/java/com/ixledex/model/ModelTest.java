/*
 * Tests Model on a small skinned fixture built by skinnedModel. The tests cover a round trip
 * through bytes, skinning from an animation or from a blend graph, the skeleton edits sort, filter
 * and motion loading, and a deep duplicate. The skeleton edits must keep skin ids and joint keys
 * consistent. Skin matrices are checked by transforming the knee's bind position (2, 0, 0) and
 * reading where it lands.
 */
package com.ixledex.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.BlendNode;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;

import org.junit.Test;

public class ModelTest
{
	/**
	 * A transform holding only a translation, set through a matrix so that setMatrix rebuilds its
	 * components.
	 */
	private static Transform at(float x, float y, float z)
	{
		Transform t = new Transform();
		t.setMatrix(Mat4x4.identity().setTranslationWorld(new Vec3(x, y, z)));
		return t;
	}

	/**
	 * A joint with a single key at time 0 that translates along x. parent indexes the same joint
	 * array, and -1 marks a root.
	 */
	private static Joint joint(String name, int parent, float x)
	{
		Joint joint = new Joint(name);
		joint.parentIndex = parent;
		joint.keys.insert(0, at(x, 0, 0));
		return joint;
	}

	/** One triangle whose third vertex follows the second joint, a skeleton of two joints and one walking motion. */
	public static Model skinnedModel()
	{
		Model model = new Model(AssetManager.create(false));
		model.name = "walker";
		VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(new float[] { 0, 0, 0, 1, 0, 0, 2, 0, 0 });
		vertices.skin = new SkinData(3);
		// Each vertex has one influence at full weight: vertices 0 and 1 follow joint 0, and
		// vertex 2 follows joint 1.
		for (int v = 0; v < 3; v++)
		{
			SkinVertex influence = new SkinVertex(1);
			influence.ids[0] = v == 2 ? 1 : 0;
			influence.weights[0] = 1;
			vertices.skin.skinVertices.set(v, influence);
		}
		Faces faces = new Faces(1);
		faces.set(0, new int[] { 0, 1, 2 });
		Mesh mesh = new Mesh();
		mesh.name = "body";
		mesh.addGeometry(new GeometryData(new FaceData(faces, vertices), "skin"));
		model.addMesh(0, mesh);

		model.skeleton = new Skeleton(new JointMotion(JointMotion.BIND_POSE, new Joint[] { joint("hip", -1, 0), joint("knee", 0, 2) }));
		// makeBindPoseMatrices builds inverseBindMatrices from the bind pose keys; the skinning
		// checks below read these matrices.
		model.skeleton.makeBindPoseMatrices();
		// The walk copies the bind pose's joints and then gets its own keys. The hip goes from 0
		// to 5 in y between time 0 and time 10, and the knee holds 2 along x.
		JointMotion walk = model.skeleton.getBindPose().duplicateHierarchy("walk");
		walk.joints[0].keys.insert(0, at(0, 0, 0));
		walk.joints[0].keys.insert(10, at(0, 5, 0));
		walk.joints[1].keys.insert(0, at(2, 0, 0));
		Animation animation = new Animation();
		animation.name = "walk";
		animation.end = 10;
		model.addAnimation(animation, walk);
		return model;
	}

	@Test
	public void writtenModelReadsBackWithItsGeometrySkinAndSkeleton() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ByteOutputStream out = new ByteOutputStream(bytes, ByteOrder.BIG_ENDIAN);
		skinnedModel().write(out);
		out.close();

		// Read back in the same big-endian order that was used to write.
		ByteInputStream in = new ByteInputStream(new ByteArrayInputStream(bytes.toByteArray()), ByteOrder.BIG_ENDIAN, false);
		Model model = Model.read(in, new Model(AssetManager.create(false)));

		assertEquals("walker", model.name);
		Mesh mesh = model.getMeshes().get(0);
		assertEquals("body", mesh.name);
		GeometryData geometry = mesh.getGeometries().get(0);
		assertEquals("skin", geometry.getMaterialKey());
		assertArrayEquals(new int[] { 0, 1, 2 }, geometry.getFaceData().faces.raw());
		assertEquals(2f, geometry.getVertices().positions.get(2, new Vec3()).x, 0f);
		SkinVertices skin = geometry.getVertices().skin.skinVertices;
		// Vertex 2's first influence still names joint 1 at full weight.
		assertEquals(1, skin.getMatrixID(2, 0));
		assertEquals(1f, skin.getWeight(2, 0), 0f);

		assertEquals(2, model.skeleton.getBindPose().getNumJoints());
		assertEquals(0, model.skeleton.getBindPose().joints[1].parentIndex);
		assertEquals(1, model.skeleton.jointNameToID("knee"));
		// The same motion is found by name and by its Animation object.
		assertSame(model.skeleton.getMotion("walk"), model.skeleton.getMotion(model.getAnimation("walk")));
		// the knee's bind pose sits 2 along x, so its inverse bind matrix moves back by 2
		Vec3 origin = model.skeleton.inverseBindMatrices[1].multiply(new Vec3(), new Vec3(2, 0, 0));
		assertEquals(0f, origin.x, 1e-5f);
	}

	@Test
	public void updateSkinsWithTheCurrentPoseOfTheAnimation()
	{
		Model model = skinnedModel();
		model.getAnimationContext().setAnimation(model.getAnimation("walk"));
		// update(0) poses the skeleton at the animation's start, where the hip has not yet risen.
		model.update(0);
		Vec3 knee = model.skinMatrices[1].multiply(new Vec3(), new Vec3(2, 0, 0));
		assertEquals(0f, knee.y, 1e-4f);

		// halfway through the walk the hip has risen by 2.5, and the knee with it
		model.update(5000);
		knee = model.skinMatrices[1].multiply(new Vec3(), new Vec3(2, 0, 0));
		assertEquals(2f, knee.x, 1e-4f);
		assertEquals(2.5f, knee.y, 1e-3f);
	}

	@Test
	public void blendParamChangeReachesTheSkin()
	{
		Model model = skinnedModel();
		// a second animation holds the hip 5 up
		JointMotion rise = model.skeleton.getBindPose().duplicateHierarchy("rise");
		rise.joints[0].keys.insert(0, at(0, 5, 0));
		rise.joints[1].keys.insert(0, at(2, 0, 0));
		Animation animation = new Animation();
		animation.name = "rise";
		animation.end = 10;
		model.addAnimation(animation, rise);
		BlendNode blend = new BlendNode();
		AnimNode walk = new AnimNode(), up = new AnimNode();
		walk.setAnimationName("walk");
		up.setAnimationName("rise");
		blend.setInput(0, walk);
		blend.setInput(1, up);
		blend.setAmountRef("amount");
		AnimGraph graph = new AnimGraph();
		graph.setSkeletonGraph(blend);
		// An amount of 0.25 blends walk at its start (hip at 0) with rise (hip at 5): 0.25 × 5 =
		// 1.25.
		graph.getParams().setFloat("amount", 0.25f);
		model.getAnimationContext().setAnimGraph(graph);
		model.update(0);
		assertEquals(1.25f, model.skinMatrices[1].multiply(new Vec3(), new Vec3(2, 0, 0)).y, 1e-4f);

		// Changing only the parameter is enough, because the next update reads it: 0.75 × 5 =
		// 3.75.
		graph.getParams().setFloat("amount", 0.75f);
		model.update(0);
		assertEquals(3.75f, model.skinMatrices[1].multiply(new Vec3(), new Vec3(2, 0, 0)).y, 1e-4f);
	}

	@Test
	public void sortPutsParentsFirstAndRemapsTheSkin()
	{
		Model model = skinnedModel();
		// the knee comes first and names the hip, now second, as its parent
		Joint knee = model.skeleton.getBindPose().joints[1];
		Joint hip = model.skeleton.getBindPose().joints[0];
		Skeleton skeleton = new Skeleton(new JointMotion(JointMotion.BIND_POSE, new Joint[] { knee, hip }));
		// The knee, now at index 0, names index 1, the hip, so a child comes before its parent.
		knee.parentIndex = 1;
		model.skeleton = skeleton;
		// sort reorders the joints so parents come first and returns the map that applySort later
		// uses on the model's skin ids.
		java.util.HashMap map = skeleton.sort();
		assertSame(hip, skeleton.getBindPose().joints[0]);
		assertEquals(0, skeleton.getBindPose().joints[1].parentIndex);
		skeleton.applySort(model, map);
		// vertex 2 followed the joint at index 1 (then the hip); the hip is now at index 0
		assertEquals(0, model.getMeshes().get(0).getGeometries().get(0).getVertices().skin.skinVertices.getMatrixID(2, 0));
	}

	@Test
	public void filterDropsUnusedJointsFromBindPoseMotionsAndSkin()
	{
		Model model = skinnedModel();
		// One flag per joint, kept or not. The hip is dropped, so the knee becomes a root and skin
		// id 1 becomes 0.
		model.skeleton.filter(model, new boolean[] { false, true });
		assertEquals(1, model.skeleton.getBindPose().getNumJoints());
		assertEquals("knee", model.skeleton.getBindPose().joints[0].name);
		assertEquals(-1, model.skeleton.getBindPose().joints[0].parentIndex);
		assertEquals(1, model.skeleton.getMotion(0).getNumJoints());
		// the knee keeps its place in space: its key now holds the hip's transform too
		Transform key = new Transform();
		model.skeleton.getBindPose().joints[0].keys.getValue(key, 0);
		// The hip's key sits at the origin, so the knee's combined position is still 2 along x.
		assertEquals(2f, key.getPosition(new Vec3()).x, 1e-5f);
		assertEquals(0, model.getMeshes().get(0).getGeometries().get(0).getVertices().skin.skinVertices.getMatrixID(2, 0));
	}

	@Test
	public void loadedMotionAddsItsAnimationWithJointsInBindPoseOrder()
	{
		Model model = skinnedModel();
		// A motion that holds only the knee, as a root 3 along x.
		Joint knee = joint("knee", -1, 3);
		Animation run = new Animation();
		run.name = "run";
		new Motion(run, new JointMotion("run", new Joint[] { knee })).load(model);

		assertSame(run, model.getAnimation("run"));
		JointMotion motion = model.skeleton.getMotion(run);
		assertNotNull(motion);
		// The loaded motion has as many joints as the bind pose. The knee's key lands at index 1
		// with the hip as its parent, taken from the bind pose.
		assertEquals(2, motion.getNumJoints());
		assertEquals(0, motion.joints[1].parentIndex);
		Transform key = new Transform();
		motion.joints[1].keys.getValue(key, 0);
		assertEquals(3f, key.getPosition(new Vec3()).x, 1e-5f);
		assertNull(model.skeleton.getMotion("missing"));
	}

	@Test
	public void duplicateWithDataCopiesVerticesAndKeepsColors()
	{
		Model model = skinnedModel();
		VertexData vertices = model.getMeshes().get(0).getGeometries().get(0).getVertices();
		// Colors are set so that the copy can be checked for them: 12 bytes, four for each of the
		// three vertices.
		vertices.colors = new com.ixledex.math.VecByteArray(4, new byte[12]);
		Model copy = model.duplicate(true, true, true, true);
		VertexData copied = copy.getMeshes().get(0).getGeometries().get(0).getVertices();
		assertNotNull(copied.colors);
		// Writing to the copy's positions must leave the original's vertex 0 at x = 0.
		copied.positions.set(0, new Vec3(9, 9, 9));
		assertEquals(0f, vertices.positions.get(0, new Vec3()).x, 0f);
	}
}

/*
 * Checks that a morph target driven by an animation reaches both the hardware target slots and the
 * geometry's bounding volume. One triangle's vertex data holds a single target, a morph motion
 * keys that target at weight 0.5, and an animation names the motion. The animation is then made
 * active and update(0) runs before anything is queried.
 */
package com.ixledex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import org.junit.Test;

public class MorphTargetsTest
{
	/** A morph motion's weight reaches the geometry's hardware slots, and its volume grows with the target. */
	@Test
	public void animatedTargetWeightReachesTheHardwareSlotsAndTheVolume()
	{
		Model model = new Model(AssetManager.create(false));
		VertexData vertices = new VertexData();
		vertices.positions = new Vec3Array(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
		VertexData smile = new VertexData();
		// Only vertex 2 differs from the base triangle, by 4 in y, so the target shows only at the
		// triangle's top.
		smile.positions = new Vec3Array(new float[] { 0, 0, 0, 0, 0, 0, 0, 4, 0 });
		vertices.morphTargets = new MorphTargets();
		vertices.morphTargets.addTarget("smile", smile);
		Faces faces = new Faces(1);
		faces.set(0, new int[] { 0, 1, 2 });
		GeometryData geometry = new GeometryData(new FaceData(faces, vertices), 0);
		Mesh mesh = new Mesh();
		mesh.addGeometry(geometry);
		model.addMesh(0, mesh);

		MorphMotion face = new MorphMotion("face");
		KeyFrame keys = new KeyFrame();
		keys.insert(0, new Percent(0.5f));
		face.targetKeys.put("smile", keys);
		model.addMorphMotion(face);
		Animation animation = new Animation();
		animation.name = "grin";
		animation.morphMotions.add("face");
		model.addAnimation(animation);
		model.getAnimationContext().setAnimation(animation);
		// update(0) evaluates the active animation; the slots and volume read below depend on it
		// having run.
		model.update(0);

		VertexData[] targets = new VertexData[4];
		float[] weights = new float[4];
		vertices.morphTargets.getHwTargets(geometry, targets, weights);
		assertSame(smile, targets[0]);
		assertEquals(0.5f, weights[0], 1e-6f);
		assertNull(targets[1]);

		Box box = (Box) geometry.getVolume(VolumeOptions.axisAligned(VolumeType.BOX));
		// The top is the base y 1 plus weight 0.5 times the target's 4, so positions in a target
		// act as offsets.
		assertEquals(3f, box.getMax().y, 1e-5f);
	}
}

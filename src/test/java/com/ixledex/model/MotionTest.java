/*
 * Round-trips motions through models. One test extracts the walk animation from a skinned model,
 * writes it to bytes and reads it back in the same byte order. It then loads the result into a
 * second model stripped of that animation and its skeleton motion. The other test loads a
 * morph-only motion twice and expects it registered once.
 */
package com.ixledex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixledex.animation.Animation;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;

import org.junit.Test;

public class MotionTest
{
	/** A model's animation saved as a motion file plays on another model of the same skeleton. */
	@Test
	public void extractedMotionWrittenAndReadLoadsIntoAnotherModel() throws Exception
	{
		Model source = ModelTest.skinnedModel();
		Motion motion = Utils.extractMotion(source, source.getAnimation("walk"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ByteOutputStream out = new ByteOutputStream(bytes, ByteOrder.BIG_ENDIAN);
		motion.write(out);
		out.close();

		// Both sides use big-endian order; reading with the other order would misread every
		// multi-byte field.
		Motion read = Motion.read(new ByteInputStream(new ByteArrayInputStream(bytes.toByteArray()), ByteOrder.BIG_ENDIAN, false));
		assertEquals("walk", read.animation.name);
		assertEquals(2, read.jointMotion.getNumJoints());

		Model target = ModelTest.skinnedModel();
		// Both the animation and the skeleton motion are removed, so the assertions below can only
		// pass if load recreates them.
		target.removeAnimation(target.getAnimation("walk"));
		target.skeleton.removeMotion(target.skeleton.getMotion("walk"));
		read.load(target);
		assertNotNull(target.getAnimation("walk"));
		assertEquals(2, target.skeleton.getMotion("walk").joints[0].keys.size());
	}

	/** A morph-only motion loaded twice into a model without a skeleton is registered once. */
	@Test
	public void morphMotionLoadsOnce()
	{
		Animation wave = new Animation();
		wave.name = "wave";
		// A null skeleton part makes this a motion with only morph data, which the skeleton-less
		// model accepts.
		Motion motion = new Motion(wave, null, new MorphMotion[] { new MorphMotion("wave") });
		Model model = new Model(new AssetManager());
		motion.load(model);
		motion.load(model);
		assertNotNull(model.getAnimation("wave"));
		assertEquals(1, model.getNumMorphMotions());
	}
}

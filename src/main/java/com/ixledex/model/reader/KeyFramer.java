/*
 * Merges separate position, rotation and scale key tracks into one KeyFrame. Callers fill the
 * three public maps by time, then buildKeyFrame either samples every track at the sorted union of
 * all key times or, when each track holds at most one key at a shared time, builds a single pose.
 * Tracks without a key at a given time are interpolated or held by sampleKeyData.
 */
package com.ixledex.model.reader;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public final class KeyFramer {
	public final HashMap<Float, Vec3> posMap;
	public final HashMap<Float, Quat> rotMap;
	public final HashMap<Float, Vec3> sclMap;

	public KeyFramer () {
		this.posMap = new HashMap<Float, Vec3>();
		this.rotMap = new HashMap<Float, Quat>();
		this.sclMap = new HashMap<Float, Vec3>();
	}

	/**
	 * Returns the exact key if present, otherwise blends the keys just before and after time.
	 * Before the first key or after the last one, the nearest end key is held. With keys at 1 and
	 * 3 and time 2, x is 0.5. An empty map finds neither neighbour, and HashMap.get(null) gives
	 * null, so that component is left unset.
	 */
	private static IData sampleKeyData (Map<Float, ? extends IData> keyData, float time) {
		if (keyData == null)
			return null;

		IData data = keyData.get(time);

		if (data == null) {
			Float start = null, end = null;

			// The keys are sorted so the loop can stop at the first key past time, leaving start
			// as the last key at or before it.
			for (Iterator<Float> it = new TreeSet<Float>(keyData.keySet()).iterator(); it.hasNext();) {
				final float t = it.next();

				if (t > time) {
					end = t;

					break;
				}

				start = t;
			}

			if (start == null) {
				data = keyData.get(end);
			} else {
				if (end == null) {
					data = keyData.get(start);
				} else {
					final IData a = keyData.get(start);
					final IData b = keyData.get(end);
					final float x = (time - start) / (end - start);

					data = a.clone().interpolate(a, b, x);
				}
			}
		}

		return data;
	}

	/** Samples position, rotation and scale at the union of their key times.
	 * @return the key frame built from posMap, rotMap, sclMap */
	public final KeyFrame buildKeyFrame () {
		// singlePose stays true only while every non-empty track has at most one key, and maxN
		// records the largest track size.
		boolean singlePose = true;
		int maxN = 0;
		float singlePoseTime = -1f;

		if (!posMap.isEmpty()) {
			singlePose &= posMap.keySet().size() <= 1;

			if (singlePose)
				singlePoseTime = posMap.keySet().iterator().next();

			final int n = posMap.keySet().size();
			maxN = MathFunc.max(maxN, n);
		}

		if (!rotMap.isEmpty()) {
			singlePose &= rotMap.keySet().size() <= 1;

			if (singlePose) {
				if (singlePoseTime == -1f) {
					singlePoseTime = rotMap.keySet().iterator().next();
				} else {
					final float t = rotMap.keySet().iterator().next();
					singlePose &= singlePoseTime == t;
				}
			}

			final int n = rotMap.keySet().size();
			maxN = MathFunc.max(maxN, n);
		}

		if (!sclMap.isEmpty()) {
			singlePose &= sclMap.keySet().size() <= 1;

			if (singlePose) {
				if (singlePoseTime == -1f) {
					sclMap.keySet().iterator().next();
				} else {
					final float t = sclMap.keySet().iterator().next();
					singlePose &= singlePoseTime == t;
				}
			}

			final int n = sclMap.keySet().size();
			maxN = MathFunc.max(maxN, n);
		}

		final KeyFrame keyFrame;

		// Example: position keys at 0 and 1 and a rotation key at 0.5 give keys 0, 0.5, 1. At 0.5
		// the position is interpolated halfway, and the rotation at 0 and 1 is held from its one
		// key.
		if (!singlePose) {
			final TreeSet<Float> keys = new TreeSet<Float>();

			if (!posMap.isEmpty())
				keys.addAll(posMap.keySet());

			if (!rotMap.isEmpty())
				keys.addAll(rotMap.keySet());

			if (!sclMap.isEmpty())
				keys.addAll(sclMap.keySet());

			keyFrame = new KeyFrame(keys.size());

			for (float time : keys) {
				final Transform tr = new Transform();
				final Quat rot = (Quat)sampleKeyData(rotMap, time);

				if (rot != null)
					tr.setRotation(rot);

				final Vec3 pos = (Vec3)sampleKeyData(posMap, time);

				if (pos != null)
					tr.setPosition(pos);

				final Vec3 scl = (Vec3)sampleKeyData(sclMap, time);

				if (scl != null)
					tr.setScale(scl);

				keyFrame.insert(time, tr);
			}

		} else {
			// With all maps empty maxN is 0, and null is returned. Otherwise the one pose is
			// inserted at time 0, whatever its original key time.
			if (maxN == 1) {
				final Transform tr = new Transform();

				if (!posMap.isEmpty())
					tr.setPosition(posMap.values().iterator().next());

				if (!rotMap.isEmpty())
					tr.setRotation(rotMap.values().iterator().next());

				if (!sclMap.isEmpty())
					tr.setScale(sclMap.values().iterator().next());

				keyFrame = new KeyFrame(1);

				keyFrame.insert(0f, tr);
			} else {
				keyFrame = null;
			}
		}

		return keyFrame;
	}
}

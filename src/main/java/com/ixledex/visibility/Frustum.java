/*
 * Holds the six clipping planes of a camera view together with the projection and view matrices
 * they were built from. update copies both matrices and multiplies them into a temporary clip
 * matrix. It then builds each plane from sums or differences of that matrix's entries, and
 * setPlane normalizes each one. getPlane returns the stored Plane objects themselves, and the
 * volume classes walk them from 0 to NUM_PLANES.
 */
package com.ixledex.visibility;

import com.ixledex.camera.View;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;

/**
 * Frustum class.
 */
public class Frustum {

	/**
	 * Right plane.
	 */
	public static final int RIGHT_PLANE = 0;
	/**
	 * Left plane.
	 */
	public static final int LEFT_PLANE = 1;
	/**
	 * Bottom plane.
	 */
	public static final int BOTTOM_PLANE = 2;
	/**
	 * Top plane.
	 */
	public static final int TOP_PLANE = 3;
	/**
	 * Far plane.
	 */
	public static final int FAR_PLANE = 4;
	/**
	 * Near plane.
	 */
	public static final int NEAR_PLANE = 5;

	/**
	 * Number of planes.
	 */
	protected static final int NUM_PLANES = 6;

	private final Mat4x4 projection = new Mat4x4();
	private final Mat4x4 view = new Mat4x4();
	private final Plane[] planes = new Plane[NUM_PLANES];

	/**
	 * Construct frustum.
	 */
	public Frustum() {
		for (int i = 0; i < NUM_PLANES; i++)
			this.planes[i] = new Plane();
	}

	/**
	 * Sets one of the planes, normalizing its normal and distance.
	 * 
	 * @param i
	 * @param n
	 * @param a
	 * @param b
	 * @param c
	 * @param d
	 */
	private final void setPlane(int i, Vec3 n, float a, float b, float c, float d) {
		Plane plane = planes[i];
		n.set(a, b, c);
		// Dividing d by the same length as the normal leaves the plane in place but makes its
		// distances true lengths: (0, 0, 2) with d = 4 becomes (0, 0, 1) with d = 2. A zero-length
		// normal skips the division and keeps d as given.
		float l = n.normalize();
		if (l != 0)
			d = d / l;

		plane.setNormal(n);
		plane.setD(d);
	}

	public final Plane getPlane(int i) {
		return this.planes[i];
	}

	public final void getProjexction(Mat4x4 dest) {
		dest.set(this.projection);
	}

	public final void getView(Mat4x4 dest) {
		dest.set(this.view);
	}

	public final void set(Frustum f) {
		this.projection.set(f.projection);
		this.view.set(f.view);
		for (int i = 0; i < NUM_PLANES; i++)
			this.planes[i].set(f.planes[i]);
	}

	public final void update(View view) {
		update(view.projection.getMatrix(), view.modelview.getMatrix());
	}

	public final void update(Mat4x4 projection, Mat4x4 view) {
		this.projection.set(projection);
		this.view.set(view);

		// Both temporaries come from MemoryAllocator and are freed at the end; the one scratch
		// vector n is refilled by each of the six setPlane calls.
		Mat4x4 clip = MemoryAllocator.allocMat();
		Vec3 n = MemoryAllocator.allocVec3();

		clip.multiplyProjectionModelview(projection, view);

		final float clip3 = clip.m[3];
		final float clip7 = clip.m[7];
		final float clip11 = clip.m[11];
		final float clip15 = clip.m[15];

		final float clip0 = clip.m[0];
		final float clip1 = clip.m[1];
		final float clip2 = clip.m[2];

		final float clip4 = clip.m[4];
		final float clip5 = clip.m[5];
		final float clip6 = clip.m[6];

		final float clip8 = clip.m[8];
		final float clip9 = clip.m[9];
		final float clip10 = clip.m[10];

		final float clip12 = clip.m[12];
		final float clip13 = clip.m[13];
		final float clip14 = clip.m[14];

		// Every plane starts from the entries at 3, 7, 11 and 15. Right, top and far subtract the
		// group at 0/4/8/12, 1/5/9/13 or 2/6/10/14 in that order, while left, bottom and near add
		// the same group.
		setPlane(RIGHT_PLANE, n, clip3 - clip0, clip7 - clip4, clip11 - clip8, clip15 - clip12);
		setPlane(LEFT_PLANE, n, clip3 + clip0, clip7 + clip4, clip11 + clip8, clip15 + clip12);
		setPlane(BOTTOM_PLANE, n, clip3 + clip1, clip7 + clip5, clip11 + clip9, clip15 + clip13);
		setPlane(TOP_PLANE, n, clip3 - clip1, clip7 - clip5, clip11 - clip9, clip15 - clip13);
		setPlane(FAR_PLANE, n, clip3 - clip2, clip7 - clip6, clip11 - clip10, clip15 - clip14);
		setPlane(NEAR_PLANE, n, clip3 + clip2, clip7 + clip6, clip11 + clip10, clip15 + clip14);

		MemoryAllocator.free(clip);
		MemoryAllocator.free(n);
	}

}

package com.ixledex.spline;

import com.ixledex.camera.ICameraController;
import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.scene.SceneView;

/**
 * A {@link ICameraController} implementation that causes the owner camera's
 * transform to follow a {@link SplineAnimator} along its spline's control points.
 */
public class CameraSplineFollower implements ICameraController {

	/**
	 * The animator is shared, not copied: other users of the same SplineAnimator see every update
	 * made through this follower.
	 */
	private final SplineAnimator	splineAnimator;

	public CameraSplineFollower(final SplineAnimator splineAnimator) {
		this.splineAnimator = splineAnimator;
	}

	@Override
	public Mat4x4 getLookAt(final Mat4x4 buffer) {
		// A fresh Transform is filled here, so clearing its scale on the next lines leaves the
		// animator's stored transform untouched.
		final Transform transform = new Transform();
		this.splineAnimator.getTransform(transform);
		transform.setScale(null); /* do not use scale from spline when getting the LookAt matrix */
		return transform.getLookAtMatrix(buffer);
	}

	public final SplineAnimator getSplineAnimator() {
		return this.splineAnimator;
	}

	public Transform getTransform(final Transform buffer) {
		return this.splineAnimator.getTransform(buffer);
	}

	@Override
	public void processInput(final SceneView view, final IInput input) {
	}

	/**
	 * Always throws an {@link UnsupportedOperationException}.
	 */
	@Override
	public void rotate(final Vec3 rotation) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLookAt(final Mat4x4 matrix) {
		final Transform transform = new Transform();
		this.splineAnimator.getTransform(transform);
		transform.setLookAtMatrix(matrix);
	}

	/**
	 * Always throws an {@link UnsupportedOperationException}.
	 */
	@Override
	public void translate(final Vec3 deltaPos) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void update(final long time) {
		// This is the only place the camera advances. getLookAt only reads the transform stored by
		// the most recent update, so it returns the same matrix until update is called again.
		this.splineAnimator.update(time);
	}
}

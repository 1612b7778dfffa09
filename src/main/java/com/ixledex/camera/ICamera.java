package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * A camera placed by its look-at (view) matrix.
 */
public interface ICamera
{
	/**
	 * Writes the view matrix into out and returns it.
	 */
	Mat4x4 getLookAt(Mat4x4 out);
}

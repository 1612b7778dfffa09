package com.ixledex.camera;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Rectangle;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Perspective projection given by its vertical field of view, aspect ratio and clip planes, as
 * gluPerspective takes them.
 */
public final class PerspectiveProjection
{
	private float fovY, aspect, zNear, zFar;
	private final Mat4x4 matrix = new Mat4x4();
	
	final void set(final float fovYInDegrees, final float aspect, final float zNear, final float zFar)
	{
		this.fovY = fovYInDegrees;
		this.aspect = aspect;
		this.zNear = zNear;
		this.zFar = zFar;
	}
	
	final void set(final PerspectiveProjection that)
	{
		set(that.fovY, that.aspect, that.zNear, that.zFar);
	}
	
	public final float getZNear()
	{
		return this.zNear;
	}
	
	public final float getFovYInRadians()
	{
		return MathFunc.toRadians(this.fovY);
	}
	
	public final float getFovXInRadians()
	{
		return 2.0f * (float) Math.atan(MathFunc.tan(getFovYInRadians() * 0.5f) * this.aspect);
	}
	
	/**
	 * Width and height of the visible plane at the given depth beyond the near plane (negative, as
	 * the eye looks along -z), with the depth's sign: with a field of view of 90 degrees, an aspect
	 * of 2 and a near plane at 1, depth -1 (2 from the eye) gives (-8, -4).
	 */
	public final Vec2 getPlaneSize(final float depth)
	{
		final float height = 2.0f * (depth - this.zNear) * MathFunc.tan(getFovYInRadians() * 0.5f);
		return new Vec2(height * this.aspect, height);
	}
	
	/**
	 * Fits the clip planes to the volume as the controller's camera sees it: they enclose its box,
	 * widened by depthOffset when that is not negative, with a near plane of at least epsilon.
	 * Without a volume, or with one behind the camera, the planes become nearPlane and farPlane.
	 */
	public final void adjust(final ICameraController controller, final IBoundable volume, final float nearPlane,
		final float epsilon, final float farPlane, final float depthOffset)
	{
		final Box box = volume == null ? null : Volumes.asBox(volume.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
		float near = Float.MAX_VALUE, far = -Float.MAX_VALUE;
		if (box != null)
		{
			final Mat4x4 lookAt = controller.getLookAt(new Mat4x4());
			final Vec3 min = box.getMin(), max = box.getMax(), corner = new Vec3();
			for (int i = 0; i < 8; i++)
			{
				corner.set((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z);
				// The camera looks down -z, so the distance in front of it is -z.
				final float distance = -lookAt.multiply(corner, corner).z;
				near = MathFunc.min(near, distance);
				far = MathFunc.max(far, distance);
			}
			if (depthOffset >= 0.0f)
			{
				near -= depthOffset;
				far += depthOffset;
			}
		}
		if (far <= 0.0f)
		{
			near = nearPlane;
			far = farPlane;
		}
		set(this.fovY, this.aspect, MathFunc.max(near, epsilon), far);
	}
	
	/**
	 * The matrix is rebuilt from the parameters on each call and shared between calls.
	 */
	public final Mat4x4 getMatrix()
	{
		final float f = 1.0f / MathFunc.tan(MathFunc.toRadians(this.fovY) * 0.5f);
		final float[] m = this.matrix.setIdentity().m;
		m[0] = f / this.aspect;
		m[5] = f;
		m[10] = (this.zFar + this.zNear) / (this.zNear - this.zFar);
		m[11] = -1.0f;
		m[14] = 2.0f * this.zFar * this.zNear / (this.zNear - this.zFar);
		m[15] = 0.0f;
		return this.matrix;
	}
	
	/**
	 * Depth at which the visible height equals screenHeight units, so that one pixel is one unit
	 * there. With a field of view of 90 degrees and 600 pixels, the depth is 300.
	 */
	public final float getPlaneDepthFromHeight(final int screenHeight)
	{
		return screenHeight / (2.0f * MathFunc.tan(MathFunc.toRadians(this.fovY) * 0.5f));
	}
	
	/**
	 * Moves a point of the plane at inDepth along its ray from the eye to the plane at outDepth:
	 * (100, 50) at depth 300 becomes (1/3, 1/6) at depth 1. in and out may be the same vector.
	 */
	public final void projectionPoint(final Vec2 in, final float inDepth, final Vec2 out, final float outDepth)
	{
		final float scale = outDepth / inDepth;
		out.set(in.x * scale, in.y * scale);
	}
	
	/**
	 * The screen rectangle, in normalized device coordinates, that holds a sphere given in view
	 * space (the eye looks along -z). It is taken at the sphere's nearest depth, so it may be
	 * larger than the sphere's outline. A sphere that reaches the near plane covers the whole
	 * screen.
	 * 
	 * @return <code>false</code> if the sphere lies wholly behind the eye.
	 */
	public final boolean projectSphereInNDC(final Rectangle out, final Vec3 center, final float radius)
	{
		if (center.z - radius >= 0f)
			return false;
		final float depth = -center.z - radius;
		if (depth <= this.zNear)
		{
			out.x = -1f;
			out.y = -1f;
			out.width = 2f;
			out.height = 2f;
			return true;
		}
		final float f = 1.0f / MathFunc.tan(MathFunc.toRadians(this.fovY) * 0.5f);
		final float sx = f / this.aspect / depth;
		final float sy = f / depth;
		out.x = (center.x - radius) * sx;
		out.y = (center.y - radius) * sy;
		out.width = 2f * radius * sx;
		out.height = 2f * radius * sy;
		return true;
	}
}

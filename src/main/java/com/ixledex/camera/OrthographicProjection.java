package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Orthographic projection given by its clip box, as glOrtho takes it. The zoom scales the left,
 * right, bottom and top extents; a zoom of 2 shows twice the area.
 */
public final class OrthographicProjection
{
	private float left, right, bottom, top, zNear, zFar;
	private float zoom = 1.0f;
	private final Mat4x4 matrix = new Mat4x4();
	
	final void set(final float left, final float right, final float bottom, final float top, final float zNear, final float zFar)
	{
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
		this.zNear = zNear;
		this.zFar = zFar;
	}
	
	final void set(final OrthographicProjection that)
	{
		set(that.left, that.right, that.bottom, that.top, that.zNear, that.zFar);
		this.zoom = that.zoom;
	}
	
	public final float getLeft()
	{
		return this.left;
	}
	
	public final float getRight()
	{
		return this.right;
	}
	
	public final float getBottom()
	{
		return this.bottom;
	}
	
	public final float getTop()
	{
		return this.top;
	}
	
	public final float getZoom()
	{
		return this.zoom;
	}
	
	public final void setZoom(final float zoom)
	{
		this.zoom = zoom;
	}
	
	/**
	 * The matrix is rebuilt from the parameters on each call and shared between calls.
	 */
	public final Mat4x4 getMatrix()
	{
		final float z = this.zoom;
		return this.matrix.setOrthographicProjection(
			this.left * z, this.right * z, this.bottom * z, this.top * z, this.zNear, this.zFar);
	}
}

package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * Holds both a perspective and an orthographic projection. The parameters of each are kept
 * whichever is in use; a new projection is perspective.
 */
public class Projection
{
	private final PerspectiveProjection perspective = new PerspectiveProjection();
	private final OrthographicProjection orthographic = new OrthographicProjection();
	private boolean isPerspective = true;
	
	/**
	 * @param fovY vertical field of view in degrees.
	 */
	public final void setPerspective(final float fovY, final float aspect, final float zNear, final float zFar)
	{
		this.perspective.set(fovY, aspect, zNear, zFar);
	}
	
	public final void setOrthographic(
		final float left, final float right, final float bottom, final float top, final float zNear, final float zFar)
	{
		this.orthographic.set(left, right, bottom, top, zNear, zFar);
	}
	
	public final void set(final Projection that)
	{
		this.perspective.set(that.perspective);
		this.orthographic.set(that.orthographic);
		this.isPerspective = that.isPerspective;
	}
	
	/**
	 * Chooses the projection in use: the perspective one when true, else the orthographic one.
	 */
	public final void setPerspective(final boolean isPerspective)
	{
		this.isPerspective = isPerspective;
	}
	
	public final boolean isPerspective()
	{
		return this.isPerspective;
	}
	
	public final boolean isOrthographic()
	{
		return !this.isPerspective;
	}
	
	public final PerspectiveProjection getPerspective()
	{
		return this.perspective;
	}
	
	public final OrthographicProjection getOrthographic()
	{
		return this.orthographic;
	}
	
	/**
	 * @return the matrix of the projection in use.
	 */
	public final Mat4x4 getMatrix()
	{
		return this.isPerspective ? getPerspectiveMatrix() : getOrthographicMatrix();
	}
	
	public final Mat4x4 getPerspectiveMatrix()
	{
		return this.perspective.getMatrix();
	}
	
	public final Mat4x4 getOrthographicMatrix()
	{
		return this.orthographic.getMatrix();
	}
}

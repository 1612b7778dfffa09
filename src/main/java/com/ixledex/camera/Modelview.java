package com.ixledex.camera;

import com.ixledex.math.Mat4x4;

/**
 * The view matrix of a {@link View}.
 */
public class Modelview
{
	private final Mat4x4 matrix = new Mat4x4();
	
	/**
	 * @return the live matrix; changes to it change this modelview.
	 */
	public final Mat4x4 getMatrix()
	{
		return this.matrix;
	}
	
	public final void set(final Modelview that)
	{
		this.matrix.set(that.matrix);
	}
}

package com.ixledex.drawing;

import com.ixledex.math.Mat4x4;
import com.ixledex.renderer.Batch;

/**
 * A shape of a {@link Drawing} as the renderer batches it.
 */
public interface IShape
{
	boolean isActive();

	ShapeType getType();

	int getNumIndices();

	int getNumVertices();

	/**
	 * Puts the shape's vertices and indices into the batch after those it holds already.
	 * 
	 * @param matrix
	 *            transforms the points; <code>null</code> leaves them as they are.
	 */
	void fill(Batch batch, Mat4x4 matrix);
}

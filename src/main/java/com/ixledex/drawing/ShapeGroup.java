package com.ixledex.drawing;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;

/**
 * Shapes drawn under one optional transform (null: none).
 */
public final class ShapeGroup
{
	public final String name;
	private final Array shapes = new Array();
	private Transform transform;

	public ShapeGroup()
	{
		this(null);
	}

	public ShapeGroup(final String name)
	{
		this.name = name;
	}

	public final void addShape(final AbstractShape shape)
	{
		shapes.add(shape);
	}

	public final int getNumShapes()
	{
		return shapes.size();
	}

	/**
	 * Raw, as the renderer walks the shapes as IShape.
	 */
	public final Array getShapes()
	{
		return shapes;
	}

	/**
	 * Nothing switches a group off.
	 */
	public final boolean isActive()
	{
		return true;
	}

	public final Transform getTransform()
	{
		return transform;
	}

	public final void setTransform(final Transform transform)
	{
		this.transform = transform;
	}

	/**
	 * The transform's matrix, or null without a transform.
	 */
	public final Mat4x4 getMatrix()
	{
		return transform == null ? null : transform.getMatrix(new Mat4x4());
	}
}

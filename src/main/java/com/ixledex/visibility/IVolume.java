package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

/**
 * The base interface for all volumetric objects.
 */
public interface IVolume extends IData {

	/**
	 * Calculate volume distance to plane
	 * 
	 * @param plane
	 * @param far
	 * @return
	 */
	float								distanceToPlane(Plane plane, boolean far);

	/**
	 * @return Volume of a spatial objects.
	 */
	float								getVolume();

	/**
	 * Calculate if object is inside frustum or not. Less accurate but more
	 * efficient than intersectTest.
	 * 
	 * @param frustum
	 * @return
	 */
	boolean								insideFrustum(Frustum frustum);

	/**
	 * Calculate if and how intersects with view frustum.
	 * 
	 * @param frustum
	 * @return
	 */
	IntersectTest						intersectTest(Frustum frustum);

	/**
	 * Calculate if and how a primitive intersects with other.
	 * 
	 * @param primitive
	 * @return
	 */
	IntersectTest						intersectTest(IVolume primitive);

	/**
	 * Clamps a point inside the primitive.
	 * 
	 * @param dest
	 *            Point out
	 * @param point
	 *            Point in
	 * @return dest.
	 */
	Vec3								limitInVolume(Vec3 dest, Vec3 point);

	/**
	 * Calculates new scale volume.
	 * 
	 * @param a
	 * @param b
	 * @param scale
	 */
	IVolume								addScale(IVolume a, IVolume b, float scale);

	/**
	 * Subtracts one scale volume from another.
	 * 
	 * @param a
	 * @param b
	 */
	IVolume								subtract(IVolume a, IVolume b);

	/**
	 * Returns smallest volume of a concatenated volume between two primitives.
	 * 
	 * @param primitive
	 * @return
	 */
	IVolume								concatenate(IVolume primitive);

	/**
	 * Make clone of a primitive.
	 * 
	 * @return
	 */
	IVolume								clone();

	/**
	 * Blends a toward b by factor. In Sphere the result is written into this and returned.
	 * Implementations cast both arguments to their own class, so callers must pass volumes of the
	 * receiver's type. OrientedVolume throws UnsupportedOperationException.
	 */
	IVolume								interpolate(IVolume a, IVolume b, float factor);

	/**
	 * Transforms a volume with a transform matrix.
	 * 
	 * @param volume
	 * @param transform
	 * @return
	 */
	IVolume								transform(IVolume volume, Mat4x4 transform);

}

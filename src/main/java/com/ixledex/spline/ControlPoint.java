package com.ixledex.spline;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

/**
 * Represents a control point on a {@link Spline}.
 */
public final class ControlPoint implements IData {

	/**
	 * The constructors clone their arguments and the setters copy values in, so a caller's objects
	 * are never kept. The getters, however, return these live instances, and changes made through
	 * them alter this point.
	 */
	protected final Transform	transform;
	protected final Vec3		tangent;

	/**
	 * Constructs a ControlPoint with default transform and a forward (positive X-axis) tangent direction.
	 */
	public ControlPoint() {
		this(null, null);
	}

	/**
	 * Creates a new ControlPoint with a cloned transform and tangent from specified parameters.<br>
	 * <ul>
	 * <li>If no transform is specified, a default transform is used.
	 * <li>If no tangent is specified, a forward (positive X-axis) direction is used.
	 * </ul>
	 * 
	 * @param transform The transform to clone.
	 * @param tangent The tangent to clone.
	 */
	public ControlPoint(final Transform transform, final Vec3 tangent) {
		this.transform = transform == null ? new Transform() : transform.clone();
		this.tangent = tangent == null ? new Vec3(1, 0, 0) : tangent.clone();
	}

	/**
	 * {@inheritDoc}<p>
	 * Creates a new ControlPoint with a cloned transform and tangent from this ControlPoint.
	 */
	@Override
	public final ControlPoint clone() {
		return new ControlPoint(this.transform, this.tangent);
	}

	/**
	 * Gets the tangent that defines the direction of travel through this ControlPoint.
	 */
	public final Vec3 getTangent() {
		return this.tangent;
	}

	/**
	 * Gets the world transform of this ControlPoint.
	 */
	public final Transform getTransform() {
		return this.transform;
	}

	/**
	 * Creates an interpolated version of this data type between specified parameters.<br>
	 * <ul>
	 * <li>To copy the actual parameter values, use {@link #set(ControlPoint) set()}.
	 * </ul>
	 * 
	 * @param a The first parameter value.
	 * @param b The second parameter value.
	 * @param t The normalized time value, used to calculate an alpha blend between the provided data objects.
	 */
	public final ControlPoint interpolate(final ControlPoint a, final ControlPoint b, final float t) {
		// The receiver's own values are never read; the result is a new point built only from a
		// and b. For example, t = 0.5 blends the transforms and tangents halfway between a and b.
		return new ControlPoint(new Transform().interpolate(a.transform, b.transform, t), new Vec3().interpolate(a.tangent, b.tangent, t));
	}

	/**
	 * Creates an interpolated instance of this data type from specified parameters.<br>
	 * <ul>
	 * <li>This provides {@link IData} interface compatibility.
	 * </ul>
	 * 
	 * @param a The first parameter value.
	 * @param b The second parameter value.
	 * @param t The normalized time value, used to calculate an interpolated result between the provided data values.
	 * 
	 * @see #interpolate(ControlPoint, ControlPoint, float)
	 */
	@Override
	public final IData interpolate(final IData a, final IData b, final float t) {
		// Both casts throw ClassCastException if either argument is not a ControlPoint.
		return this.interpolate((ControlPoint)a, (ControlPoint)b, t);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see #interpolate(ControlPoint, ControlPoint, float)
	 */
	@Override
	public final Object interpolate(final Object a, final Object b, final float t) {
		return this.interpolate((ControlPoint)a, (ControlPoint)b, t);
	}

	/**
	 * Copies the tangent and transform values of the specified control point to this instance.
	 */
	public final ControlPoint set(final ControlPoint value) {
		// Values are copied into the existing objects, so anyone holding this point's transform or
		// tangent sees the new values.
		this.tangent.set(value.tangent);
		this.transform.set(value.transform);
		return this;
	}

	/**
	 * Copies the value from the specified data object to this data object.<br>
	 * The specified data object is assumed to be a ControlPoint instance.
	 */
	@Override
	public final IValueCopy set(final IValueCopy data) {
		return this.set((ControlPoint)data);
	}

	/**
	 * Sets the tangent that defines the direction of travel through this ControlPoint.
	 */
	public final void setTangent(final Vec3 tangent) {
		this.tangent.set(tangent);
	}

	/**
	 * Sets the world transform of this ControlPoint.
	 */
	public final void setTransform(final Transform transform) {
		this.transform.set(transform);
	}
}

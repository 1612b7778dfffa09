/*
 * Pairs a base volume with an optional 4x4 transform, leaving the base shape's own data untouched.
 * The of factories hand back the volume itself for a null or identity transform. They fold an
 * existing wrapper's matrix into the new one, so the result wraps the base volume directly. Plane
 * and frustum tests on an exact Box run against the box's own axes. Other spatial queries go
 * through getAxisAlignedVolume, which rebuilds a cached world-space shape of the same kind on each
 * call.
 */
package com.ixledex.visibility;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

public final class OrientedVolume implements IVolume {

	IVolume			volume;
	transient Mat4x4	matrix;
	Mat4x4			transform;
	private transient Box					axisBox;
	private transient Capsule				axisCapsule;
	private transient Sphere				axisSphere;
	private transient Cylinder				axisCylinder;

	OrientedVolume() {
		this.matrix = new Mat4x4();
	}

	private OrientedVolume(IVolume volume, Mat4x4 transform) {
		this.volume = volume;
		this.transform = transform;
	}

	public static IVolume of(IVolume volume, ITransformable transformable) {
		return of(volume, transformable != null ? transformable.getTransform(new Transform()) : null);
	}

	/**
	 * A null volume, a null transform or an identity transform returns the argument unchanged, so
	 * callers may get an unwrapped volume back.
	 */
	public static IVolume of(IVolume volume, Mat4x4 transform) {
		if (volume != null && transform != null && !transform.isIdentity()) {
			if (volume.getClass() == OrientedVolume.class) {
				// Wrapping a wrapper multiplies the new transform with the inner one and wraps the
				// inner base volume, keeping one level of nesting.
				Mat4x4 matrix = Mat4x4.multiply(new Mat4x4(), transform, ((OrientedVolume) volume).transform);
				volume = new OrientedVolume(((OrientedVolume) volume).volume, matrix);
			} else {
				volume = new OrientedVolume(volume, transform.clone());
			}
		}
		return volume;
	}

	public static IVolume of(IVolume volume, Transform transform) {
		return of(volume, transform != null ? transform.getMatrix(new Mat4x4()) : null);
	}

	@Override
	public final IVolume addScale(IVolume a, IVolume b, float scale) {
		return addScale((OrientedVolume) a, (OrientedVolume) b, scale);
	}

	public final OrientedVolume addScale(OrientedVolume a, OrientedVolume b, float scale) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final OrientedVolume clone() {
		return new OrientedVolume(this.volume, this.transform != null ? this.transform.clone() : null);
	}

	@Override
	public final IVolume concatenate(IVolume primitive) {
		return concatenate((OrientedVolume) primitive);
	}

	public final IVolume concatenate(OrientedVolume primitive) {
		// The result is a shape of the base type built from both sides' cached axis-aligned
		// shapes, not an OrientedVolume.
		return getAxisAlignedVolume().concatenate(primitive.getAxisAlignedVolume());
	}

	@Override
	public final float distanceToPlane(Plane plane, boolean far) {
		float distance;
		if (this.transform == null)
			distance = this.volume.distanceToPlane(plane, far);
		else {
			// Only an exact Box class takes this corner test; every other shape is measured
			// through getAxisAlignedVolume.
			if (this.volume.getClass() == Box.class) {
				Box box = (Box) this.volume;
				Vec3 v;
				v = MemoryAllocator.allocVec3();
				box.getCenter(v);
				// The center is kept in locals because v is reused for the half-size, then the
				// mapped normal, then the chosen corner.
				float x = v.x, y = v.y, z = v.z;
				box.getSize(v);
				v.multiply(0.5f);
				float vx = v.x, vy = v.y, vz = v.z;
				// The plane normal goes through transformTransposed into v so each component's
				// sign can be matched against the box's axes.
				this.transform.transformTransposed(v, plane.getNormal());

				// A negative or NaN component flips the matching half-extent, since the test is
				// written as !(v >= 0).
				if (!(v.x >= 0))
					vx = -vx;
				if (!(v.y >= 0))
					vy = -vy;
				if (!(v.z >= 0))
					vz = -vz;

				// far picks the corner on the back side of the normal, giving the smallest signed
				// distance; otherwise the corner along the normal gives the largest.
				if (far)
					v.set(x - vx, y - vy, z - vz);
				else
					v.set(x + vx, y + vy, z + vz);

				// The corner is in the box's local space, so the transform moves it before the
				// plane measures it.
				this.transform.multiply(v, v);

				distance = plane.distance(v);
				MemoryAllocator.free(v);
			} else {
				distance = getAxisAlignedVolume().distanceToPlane(plane, far);
			}
		}

		return distance;
	}

	public final IVolume getAxisAlignedVolume() {
		IVolume volume;
		if (this.transform == null)
			volume = this.volume;
		else {
			Class<?> vc = this.volume.getClass();
			if (vc == Box.class) {
				// Each shape kind gets its own transient cached instance on first use. The
				// returned object is overwritten by the next call, so it must not be kept across
				// calls.
				if (this.axisBox == null)
					this.axisBox = Box.empty();
				volume = this.axisBox;
			} else if (vc == Sphere.class) {
				if (this.axisSphere == null)
					this.axisSphere = Sphere.empty();
				volume = this.axisSphere;
			} else if (vc == Cylinder.class) {
				if (this.axisCylinder == null)
					this.axisCylinder = Cylinder.empty();
				volume = this.axisCylinder;
			} else if (vc == Capsule.class) {
				if (this.axisCapsule == null)
					this.axisCapsule = Capsule.empty();
				volume = this.axisCapsule;
			} else {
				throw new IllegalStateException();
			}
			// The cache is refilled from the base volume and transformed in place on every call,
			// so edits to the base volume show up here.
			volume.set(this.volume);
			volume.transform(volume, this.transform);
		}
		return volume;
	}

	@Override
	public final float getVolume() {
		return getAxisAlignedVolume().getVolume();
	}

	@Override
	public final boolean insideFrustum(Frustum frustum) {
		boolean inside;
		if (this.transform == null)
			inside = this.volume.insideFrustum(frustum);
		else {
			if (this.volume.getClass() == Box.class) {
				Box box = (Box) this.volume;
				Vec3 v;
				v = MemoryAllocator.allocVec3();
				box.getCenter(v);
				float x = v.x, y = v.y, z = v.z;
				box.getSize(v);
				v.multiply(0.5f);
				float vx = v.x, vy = v.y, vz = v.z;

				inside = true;

				for (int i = 0; i < Frustum.NUM_PLANES; i++) {
					Plane plane = frustum.getPlane(i);
					// For each plane the normal is mapped to box axes, and the corner furthest
					// along it is rebuilt from the saved center and half-extents.
					this.transform.transformTransposed(v, plane.getNormal());

					// Corner of the box furthest along the plane normal
					v.set((v.x >= 0 ? vx : -vx) + x, (v.y >= 0 ? vy : -vy) + y, (v.z >= 0 ? vz : -vz) + z);

					this.transform.multiply(v, v);

					// If even the furthest corner is on or behind a plane, the whole box is behind
					// it. A distance of exactly zero counts as outside, and the remaining planes
					// are skipped.
					if (plane.distance(v) <= 0) {
						inside = false;
						break;
					}
				}

				MemoryAllocator.free(v);
			} else {
				inside = getAxisAlignedVolume().insideFrustum(frustum);
			}
		}
		return inside;
	}

	@Override
	public final IData interpolate(IData a, IData b, float factor) {
		return interpolate((OrientedVolume) a, (OrientedVolume) b, factor);
	}

	@Override
	public final IVolume interpolate(IVolume a, IVolume b, float factor) {
		return interpolate((OrientedVolume) a, (OrientedVolume) b, factor);
	}

	public final OrientedVolume interpolate(OrientedVolume a, OrientedVolume b, float factor) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Object interpolate(Object a, Object b, float factor) {
		return interpolate((OrientedVolume) a, (OrientedVolume) b, factor);
	}

	@Override
	public final IntersectTest intersectTest(Frustum frustum) {
		return getAxisAlignedVolume().intersectTest(frustum);
	}

	@Override
	public final IntersectTest intersectTest(IVolume primitive) {
		return intersectTest((OrientedVolume) primitive);
	}

	public final IntersectTest intersectTest(OrientedVolume primitive) {
		return getAxisAlignedVolume().intersectTest(primitive.getAxisAlignedVolume());
	}

	@Override
	public final Vec3 limitInVolume(Vec3 dest, Vec3 point) {
		return getAxisAlignedVolume().limitInVolume(dest, point);
	}

	@Override
	public final IValueCopy set(IValueCopy source) {
		return set((OrientedVolume) source);
	}

	public final OrientedVolume set(OrientedVolume source) {
		// The wrapped volume is shared with source; the transform is copied.
		this.volume = source.volume;
		this.transform = source.transform != null ? source.transform.clone() : null;
		return this;
	}

	@Override
	public final IVolume subtract(IVolume a, IVolume b) {
		return subtract((OrientedVolume) a, (OrientedVolume) b);
	}

	public final OrientedVolume subtract(OrientedVolume a, OrientedVolume b) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final String toString() {
		return "OrientedVolume(" + this.transform + ", " + this.volume + ")";
	}

	@Override
	public final IVolume transform(IVolume volume, Mat4x4 transform) {
		return transform((OrientedVolume) volume, transform);
	}

	public final OrientedVolume transform(OrientedVolume volume, Mat4x4 transform) {
		this.volume = volume.volume;
		// The given matrix is combined with the source's transform into this wrapper's matrix, and
		// the base volume is shared with source.
		this.transform = Mat4x4.multiply(this.transform, transform, volume.transform);
		return this;
	}

}

/*
 * Models an upright cylinder for culling, overlap and point clamping; bottom is the center of its
 * base disk and height is its full extent along Y. Plane and frustum tests project the shape onto
 * the plane normal: half the height scaled by the normal's Y part, plus the radius scaled by its
 * horizontal part. Arithmetic and interpolation methods overwrite this instance and return it. The
 * IVolume overloads cast to Cylinder, so mixing volume types throws ClassCastException.
 * Temporaries from MemoryAllocator are freed before each method returns.
 */
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

public final class Cylinder implements IVolume {
	public Cylinder(Vec3 bottom, float radius, float height) {
		this.bottom = bottom.clone();
		this.radius = radius;
		this.height = height;
	}
	
	/**
	 * Returns a new zero-sized instance on each call, which concatenate then fills in as its
	 * result.
	 */
	public final static Cylinder empty() {
		return new Cylinder(Vec3.zero, 0.0f, 0.0f);
	}
	
	/**
	 * Stores a + b * t in this, component by component.
	 */
	public final Cylinder addScale(Cylinder a, Cylinder b, float t) {
		bottom.addScale(a.bottom, b.bottom, t);
		radius = a.radius + b.radius * t;
		height = a.height + b.height * t;
		return this;
	}
	
	@Override
	public final Cylinder clone() {
		return new Cylinder(bottom, radius, height);
	}
	
	/**
	 * Encloses both cylinders: it merges the two circles in XZ and covers from the lower base to
	 * the higher top.
	 */
	public final Cylinder concatenate(Cylinder a) {
		final float minY = MathFunc.min(bottom.y, a.bottom.y);
		// Holds the span above minY, not an absolute y; for example, bases at y 0 and 1 with
		// heights 2 and 3 give 4.
		final float maxY = MathFunc.max(bottom.y + height, a.bottom.y + a.height) - minY;
		final Vec3 alignedThisBottom = MemoryAllocator.allocVec3();
		final Vec3 alignedABottom = MemoryAllocator.allocVec3();
		final Vec3 difference = MemoryAllocator.allocVec3();
		alignedThisBottom.set(bottom);
		alignedThisBottom.y = 0.0f;
		alignedABottom.set(a.bottom);
		alignedABottom.y = 0.0f;
		difference.subtract(alignedABottom, alignedThisBottom);
		final Cylinder result = empty();
		final float differenceMagnitude = difference.magnitude();
		// One circle contains the other, so the larger cylinder is copied whole; its base y and
		// height are replaced below.
		if (differenceMagnitude <= MathFunc.abs(radius - a.radius)) {
			if (a.radius < radius)
				result.set(this);
			else
				result.set(a);
		} else {
			// The diameter stretches across both circles, and the center lies newRadius - radius
			// from this base toward a. Example: radius 2 at x 0 and radius 1 at x 3 give radius 3
			// centered at x 1.
			final float newRadius = (differenceMagnitude + radius + a.radius) * 0.5f;
			difference.magnitude(newRadius - radius);
			result.bottom.add(bottom, difference);
			result.radius = newRadius;
		}
		result.bottom.y = minY;
		result.height = maxY;
		MemoryAllocator.free(alignedThisBottom);
		MemoryAllocator.free(alignedABottom);
		MemoryAllocator.free(difference);
		return result;
	}
	
	/**
	 * yOffset is how far the end caps reach along the normal, and xzOffset is the reach of the
	 * base rim, whose share is sqrt(1 - upDot^2). A horizontal normal gives just the radius, and a
	 * vertical one gives just half the height.
	 */
	@Override
	public final float distanceToPlane(Plane p, boolean positiveSide) {
		final Vec3 center = MemoryAllocator.allocVec3();
		getCenter(center);
		final Vec3 up = Vec3.axisY;
		float dist = p.distance(center);
		final float upDot = MathFunc.abs(p.getNormal().dot(up));
		final float yOffset =  upDot * (height / 2.0f);
		final float xzOffset = MathFunc.sqrt(1.0f - (upDot * upDot)) * radius;
		MemoryAllocator.free(center);
		return positiveSide ? dist - (yOffset + xzOffset) : yOffset + xzOffset + dist;
	}
	
	public final Vec3 getBottom(Vec3 bottom) {
		bottom.set(this.bottom);
		return bottom;
	}
	
	/**
	 * The center is the base center raised by half the height.
	 */
	public final Vec3 getCenter(Vec3 center) {
		center.set(bottom);
		center.y += height / 2.0f;
		return center;
	}
	
	public final float getHeight() {
		return height;
	}
	
	public final float getRadius() {
		return radius;
	}
	
	public final Vec3 getTop(Vec3 top) {
		top.set(bottom);
		top.y += height;
		return top;
	}
	
	@Override
	public final float getVolume() {
		return 3.1415927f * radius * radius * height;
	}
	
	/**
	 * Returns false once the whole cylinder is behind one of the six planes; it returns true only
	 * when no plane has it wholly behind.
	 */
	@Override
	public final boolean insideFrustum(Frustum f) {
		final Vec3 center = MemoryAllocator.allocVec3();
		getCenter(center);
		final Vec3 up = Vec3.axisY;
		boolean inFrustum = true;
		for (int i = 0; i < 6; ++i) {
			final Plane p = f.getPlane(i);
			final float dist = p.distance(center);
			final float upDot = MathFunc.abs(p.getNormal().dot(up));
			final float yOffset =  upDot * (height / 2.0f);
			final float xzOffset = MathFunc.sqrt(1.0f - (upDot * upDot)) * radius;
			if (dist + yOffset + xzOffset <= 0.0f) {
				inFrustum = false;
				break;
			}
		}
		MemoryAllocator.free(center);
		return inFrustum;
	}
	
	@Override
	public final IData interpolate(IData m0, IData m1, float alpha) {
		return interpolate((Cylinder) m0, (Cylinder) m1, alpha);
	}
	
	public final Cylinder interpolate(Cylinder m0, Cylinder m1, float alpha) {
		bottom.interpolate(m0.bottom, m1.bottom, alpha);
		radius = MathFunc.interpolate(m0.radius, m1.radius, alpha);
		height = MathFunc.interpolate(m0.height, m1.height, alpha);
		return this;
	}
	
	/**
	 * Checks the horizontal distance between the axes first, then the Y ranges. Inside needs one
	 * cylinder strictly within the other in both height and radius; for example, radius 1 at
	 * distance 0.5 sits inside radius 2.
	 */
	public final IntersectTest intersectTest(Cylinder a) {
		final float dist2D = MathFunc.sqrt(
				(bottom.x - a.bottom.x) * (bottom.x - a.bottom.x) +
				(bottom.z - a.bottom.z) * (bottom.z - a.bottom.z));
		if (dist2D > radius + a.radius)
			return IntersectTest.Outside;
		else {
			final float lowerI = bottom.y, upperI = bottom.y + height;
			final float lowerA = a.bottom.y, upperA = a.bottom.y + a.height;
			// Disjoint Y ranges mean no overlap even when the circles meet. The nesting check
			// below uses the non-short-circuit |, so both directions are evaluated and either one
			// gives Inside.
			if ((lowerA > upperI || upperA < lowerI) || (lowerI > upperA || upperI < lowerA))
				return IntersectTest.Outside;
			else
				return (lowerI > lowerA && upperI < upperA && radius + dist2D < a.radius)
				| (lowerA > lowerI && upperA < upperI && a.radius + dist2D < radius) ?
				IntersectTest.Inside :
				IntersectTest.Intersect;
		}
	}
	
	/**
	 * Starts from Inside and drops to Intersect for each plane the cylinder straddles. It stops at
	 * Outside when one plane has the cylinder wholly behind it.
	 */
	@Override
	public final IntersectTest intersectTest(Frustum f) {
		final Vec3 center = MemoryAllocator.allocVec3();
		getCenter(center);
		final Vec3 up = Vec3.axisY;
		IntersectTest test = IntersectTest.Inside;
		for (int i = 0; i < 6; ++i) {
			final Plane p = f.getPlane(i);
			final float dist = p.distance(center);
			final float upDot = MathFunc.abs(p.getNormal().dot(up));
			final float yOffset =  upDot * (height / 2.0f);
			final float xzOffset = MathFunc.sqrt(1.0f - (upDot * upDot)) * radius;
			if (yOffset + xzOffset + dist <= 0.0f) {
				test = IntersectTest.Outside;
				break;
			} else if (dist - (xzOffset + yOffset) < 0.0f)
				test = IntersectTest.Intersect;
		}
		MemoryAllocator.free(center);
		return test;
	}
	
	@Override
	public final IntersectTest intersectTest(IVolume v) {
		return intersectTest((Cylinder) v);
	}
	
	/**
	 * Clamps the horizontal offset from the axis to the radius and clamps y to the range from base
	 * to top. Example: base at the origin, radius 1 and height 2 turn the point (3, 5, 0) into (1,
	 * 2, 0).
	 */
	@Override
	public final Vec3 limitInVolume(Vec3 result, Vec3 p) {
		final Vec3 fromCenterToPoint = MemoryAllocator.allocVec3();
		fromCenterToPoint.subtract(p, bottom);
		fromCenterToPoint.y = 0.0f;
		// Reading p.y before result is written keeps this correct even if the same vector is
		// passed as both arguments.
		final float minY = MathFunc.clamp(p.y, bottom.y, bottom.y + height);
		if (fromCenterToPoint.magnitudeSqr() > radius * radius) {
			fromCenterToPoint.magnitude(radius);
			result.add(bottom, fromCenterToPoint);
		} else
			result.set(p);
		result.y = minY;
		MemoryAllocator.free(fromCenterToPoint);
		return result;
	}
	
	@Override
	public final IValueCopy set(IValueCopy obj) {
		return set((Cylinder) obj);
	}
	
	public final Cylinder set(Cylinder o) {
		bottom.set(o.bottom);
		radius = o.radius;
		height = o.height;
		return this;
	}
	
	public final void set(Vec3 bottom, float radius, float height) {
		this.bottom.set(bottom);
		this.radius = radius;
		this.height = height;
	}
	
	public final void setBottom(Vec3 bottom) {
		this.bottom.set(bottom);
	}
	
	public final void setHeight(float height) {
		this.height = height;
	}
	
	public final void setRadius(float radius) {
		this.radius = radius;
	}
	
	/**
	 * Stores a - b in this, which can leave a negative radius or height.
	 */
	public final Cylinder subtract(Cylinder a, Cylinder b) {
		bottom.subtract(a.bottom, b.bottom);
		radius = a.radius - b.radius;
		height = a.height - b.height;
		return this;
	}
	
	@Override
	public final String toString() {
		return "Cylinder(" + bottom.x + ", " + bottom.y + ", " + bottom.z + "; " + height + "; " + radius + ")";
	}
	
	/**
	 * Fits this cylinder around o after transform. The center moves as a point, and o's
	 * half-extents pass through the absolute 3x3 part to give the transformed box half-extents.
	 * The wider horizontal extent becomes the radius and twice the vertical one becomes the
	 * height, so the identity reproduces o.
	 */
	public final Cylinder transform(Cylinder o, Mat4x4 transform) {
		final Vec3 center = MemoryAllocator.allocVec3();
		final Vec3 halfExtents = MemoryAllocator.allocVec3();
		final Mat4x4 transformAbs = MemoryAllocator.allocMat();
		o.getCenter(center);
		halfExtents.set(o.radius, o.height / 2.0f, o.radius);
		transform.multiply(center, center);
		transformAbs.set(transform);
		transformAbs.abs3x3();
		transformAbs.transform(halfExtents, halfExtents);
		radius = MathFunc.max(halfExtents.x, halfExtents.z);
		height = halfExtents.y * 2.0f;
		// Drops the transformed center to the base, so it must come after the new height is set.
		center.y += -height / 2.0f;
		bottom.set(center);
		MemoryAllocator.free(center);
		MemoryAllocator.free(halfExtents);
		MemoryAllocator.free(transformAbs);
		return this;
	}
	
	/**
	 * Center of the base disk; the field is final, so it is updated in place.
	 */
	private final Vec3 bottom;
	private float radius;
	private float height;
	
	@Override
	public final IVolume addScale(IVolume a, IVolume b, float t) {
		return addScale((Cylinder) a, (Cylinder) b, t);
	}
	
	@Override
	public final IVolume concatenate(IVolume m) {
		return concatenate((Cylinder) m);
	}
	
	@Override
	public final IVolume interpolate(IVolume m0, IVolume m1, float alpha) {
		return interpolate((Cylinder) m0, (Cylinder) m1, alpha);
	}
	
	@Override
	public final Object interpolate(Object m0, Object m1, float alpha) {
		return interpolate((Cylinder)m0, (Cylinder)m1, alpha);
	}
	
	@Override
	public final IVolume subtract(IVolume a, IVolume b) {
		return subtract((Cylinder) a, (Cylinder) b);
	}
	
	@Override
	public final IVolume transform(IVolume o, Mat4x4 transform) {
		return transform((Cylinder) o, transform);
	}
}

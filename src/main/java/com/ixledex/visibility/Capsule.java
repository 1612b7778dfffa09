/*
 * Models an upright capsule for culling and overlap tests: a straight section of length height,
 * capped by two hemispheres of the given radius, with bottom at its lowest point. Plane and
 * frustum tests reduce the shape to its center plus a support offset along the plane normal.
 * closestDistance compares the two vertical axis segments and feeds intersectTest. Arithmetic and
 * interpolation methods overwrite this instance and return it, and every temporary taken from
 * MemoryAllocator is freed before the method returns.
 */
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

public class Capsule implements IVolume {
	/**
	 * Stores a clone of bottom rather than the caller's reference. height counts only the straight
	 * section, and getTotalHeight adds both caps.
	 */
	public Capsule(Vec3 bottom, float radius, float height) {
		this.bottom = bottom.clone();
		this.radius = radius;
		this.height = height;
	}
	
	/**
	 * Returns a new zero-sized instance on each call, which concatenate then fills in as its
	 * result.
	 */
	public final static Capsule empty() {
		return new Capsule(Vec3.zero, 0.0f, 0.0f);
	}
	
	/**
	 * Writes a + b * t into this component by component and returns this for chaining; for
	 * example, radius 1 plus radius 2 at t 0.5 gives 2.
	 */
	public final Capsule addScale(Capsule a, Capsule b, float t) {
		bottom.addScale(a.bottom, b.bottom, t);
		radius = a.radius + b.radius * t;
		height = a.height + b.height * t;
		return this;
	}
	
	@Override
	public final Capsule clone() {
		return new Capsule(bottom, radius, height);
	}
	
	/**
	 * Returns the smallest distance between the two vertical axis segments, each running from the
	 * center minus half the straight height to the center plus half. Both axes are parallel to Y,
	 * so clamping each endpoint's y into the other range and then back into its own gives the
	 * closest heights. Example: this spans y -1..1, the other spans 3..5 at horizontal offset 4;
	 * this's endpoints move to y 1, the other's to y 3, giving sqrt(20). The radii are not
	 * included.
	 */
	public final float closestDistance(Capsule a) {
		final Vec3 alignedThisA = MemoryAllocator.allocVec3();
		final Vec3 alignedThisB = MemoryAllocator.allocVec3();
		final Vec3 alignedOtherA = MemoryAllocator.allocVec3();
		final Vec3 alignedOtherB = MemoryAllocator.allocVec3();
		// Half the straight height below and above the center gives the bottom and top hemisphere
		// centers.
		getCenter(alignedThisA).add(0.0f, (-height) / 2.0f, 0.0f);
		getCenter(alignedThisB).add(0.0f, height / 2.0f, 0.0f);
		a.getCenter(alignedOtherA).add(0.0f, (-a.height) / 2.0f, 0.0f);
		a.getCenter(alignedOtherB).add(0.0f, a.height / 2.0f, 0.0f);
		final float lowerAi = alignedThisA.y, upperAi = alignedThisB.y;
		final float lowerJ1 = alignedOtherA.y, upperJ1 = alignedOtherB.y;
		float closestAi1 = MathFunc.clamp(alignedThisA.y, lowerJ1, upperJ1);
		float closestAi2 = MathFunc.clamp(alignedThisB.y, lowerJ1, upperJ1);
		float closestJ1I1 = MathFunc.clamp(alignedOtherA.y, lowerAi, upperAi);
		float closestJ1I2 = MathFunc.clamp(alignedOtherB.y, lowerAi, upperAi);
		// The second clamp pulls each point back onto its own segment when the two ranges do not
		// overlap.
		closestAi1 = MathFunc.clamp(closestAi1, lowerAi, upperAi);
		closestAi2 = MathFunc.clamp(closestAi2, lowerAi, upperAi);
		closestJ1I1 = MathFunc.clamp(closestJ1I1, lowerJ1, upperJ1);
		closestJ1I2 = MathFunc.clamp(closestJ1I2, lowerJ1, upperJ1);
		alignedThisA.y = closestAi1;
		alignedThisB.y = closestAi2;
		alignedOtherA.y = closestJ1I1;
		alignedOtherB.y = closestJ1I2;
		final float result = MathFunc.min(
				MathFunc.min(alignedThisA.distance(alignedOtherA), alignedThisA.distance(alignedOtherB)),
				MathFunc.min(alignedThisB.distance(alignedOtherA), alignedThisB.distance(alignedOtherB)));
		MemoryAllocator.free(alignedThisA);
		MemoryAllocator.free(alignedThisB);
		MemoryAllocator.free(alignedOtherA);
		MemoryAllocator.free(alignedOtherB);
		return result;
	}
	
	/**
	 * Builds a new capsule enclosing both: it merges the two circles in the XZ plane and spans
	 * from the lower bottom to the higher top along Y.
	 */
	public final Capsule concatenate(Capsule a) {
		final float minY = MathFunc.min(bottom.y, a.bottom.y);
		final float maxY = MathFunc.max(bottom.y + getTotalHeight(), a.bottom.y + a.getTotalHeight()) - minY;
		final Vec3 alignedThisBottom = MemoryAllocator.allocVec3();
		final Vec3 alignedABottom = MemoryAllocator.allocVec3();
		final Vec3 difference = MemoryAllocator.allocVec3();
		alignedThisBottom.set(bottom);
		alignedThisBottom.y = 0.0f;
		alignedABottom.set(a.bottom);
		alignedABottom.y = 0.0f;
		difference.subtract(alignedABottom, alignedThisBottom);
		final Capsule result = empty();
		final float differenceMagnitude = difference.magnitude();
		// One circle contains the other, so the larger capsule is copied whole; only its y and
		// height are replaced below.
		if (differenceMagnitude <= MathFunc.abs(radius - a.radius)) {
			if (a.radius < radius)
				result.set(this);
			else
				result.set(a);
		} else {
			// The merged diameter covers both circles end to end, and its center sits newRadius -
			// radius from this bottom toward a. Example: radii 1 and 1 four units apart give
			// radius 3, centered 2 units from this.
			final float newRadius = (differenceMagnitude + radius + a.radius) * 0.5f;
			difference.magnitude(newRadius - radius);
			result.bottom.add(bottom, difference);
			result.radius = newRadius;
		}
		// Overwrites the y that came from this bottom or from the copied capsule.
		result.bottom.y = minY;
		// maxY already holds the full span above minY, so removing both caps leaves the straight
		// height; it is floored at zero when the span is shorter than the new diameter.
		result.height = MathFunc.max(maxY - (2.0f * result.radius), 0.0f);
		MemoryAllocator.free(alignedThisBottom);
		MemoryAllocator.free(alignedABottom);
		MemoryAllocator.free(difference);
		return result;
	}
	
	/**
	 * Returns the center's signed plane distance minus the support offset when positiveSide is
	 * true, and plus that offset otherwise.
	 */
	@Override
	public final float distanceToPlane(Plane p, boolean positiveSide) {
		final Vec3 center = MemoryAllocator.allocVec3();
		getCenter(center);
		final Vec3 up = Vec3.axisY;
		float dist = p.distance(center);
		final float upDot = MathFunc.abs(p.getNormal().dot(up));
		// The radius plus half the straight section scaled by how much the normal points along
		// Y. Example: normal straight up, radius 1, height 2 gives 2.
		final float offset = radius + (upDot * (height / 2.0f));
		MemoryAllocator.free(center);
		return positiveSide ? dist - offset : dist + offset;
	}
	
	/**
	 * Copies into the caller's vector and returns it, so the internal bottom is never handed out.
	 */
	public final Vec3 getBottom(Vec3 bottom) {
		bottom.set(this.bottom);
		return bottom;
	}
	
	/**
	 * The center is bottom raised by half the total height; for example, bottom y 0, radius 1 and
	 * height 2 give y 2.
	 */
	public final Vec3 getCenter(Vec3 center) {
		center.set(bottom);
		center.y += getTotalHeight() / 2.0f;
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
		top.y += getTotalHeight();
		return top;
	}
	
	public final float getTotalHeight() {
		return height + (2.0f * radius);
	}
	
	@Override
	public final float getVolume() {
		// cylinder part plus one full sphere (4/3 * PI * r^3)
		return (3.1415927f * radius * radius * height) + (radius * radius * radius * 4.1887903f);
	}
	
	/**
	 * Returns false as soon as the capsule lies wholly behind one of the six planes, meaning the
	 * center distance plus the offset is not positive; otherwise it returns true.
	 */
	@Override
	public final boolean insideFrustum(Frustum f) {
		final Vec3 center = MemoryAllocator.allocVec3();
		getCenter(center);
		final Vec3 up = Vec3.axisY;
		boolean inFrustum = true;
		for (int i = 0; i < 6; ++i) {
			final Plane p = f.getPlane(i);
			float dist = p.distance(center);
			final float upDot = MathFunc.abs(p.getNormal().dot(up));
			final float offset = radius + (upDot * (height / 2.0f));
			if (dist + offset <= 0.0f) {
				inFrustum = false;
				break;
			}
		}
		MemoryAllocator.free(center);
		return inFrustum;
	}
	
	@Override
	public IData interpolate(IData m0, IData m1, float alpha) {
		return interpolate((Capsule) m0, (Capsule) m1, alpha);
	}
	
	/**
	 * Blends each component from m0 toward m1 by alpha and stores the result in this.
	 */
	public final Capsule interpolate(Capsule m0, Capsule m1, float alpha) {
		bottom.interpolate(m0.bottom, m1.bottom, alpha);
		radius = MathFunc.interpolate(m0.radius, m1.radius, alpha);
		height = MathFunc.interpolate(m0.height, m1.height, alpha);
		return this;
	}
	
	/**
	 * Beyond the sum of the radii the capsules are apart, and below the difference of the radii
	 * the smaller counts as inside. Example: radii 2 and 0.5 with axes 1 apart give Inside.
	 */
	public IntersectTest intersectTest(Capsule a) {
		final float dist = closestDistance(a);
		return dist > radius + a.radius ? IntersectTest.Outside :
			dist < MathFunc.max(radius, a.radius) - MathFunc.min(radius, a.radius) ? IntersectTest.Inside :
			IntersectTest.Intersect;
	}
	
	/**
	 * Starts from Inside and drops to Intersect for each plane the capsule straddles. A plane with
	 * the whole capsule behind it ends the loop with Outside.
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
			final float offset = radius + (upDot * (height / 2.0f));
			if (dist + offset <= 0.0f) {
				test = IntersectTest.Outside;
				break;
			} else if (dist - offset < 0.0f)
				test = IntersectTest.Intersect;
		}
		MemoryAllocator.free(center);
		return test;
	}
	
	@Override
	public IntersectTest intersectTest(IVolume v) {
		return intersectTest((Capsule) v);
	}
	
	/**
	 * Clamps p by choosing a sub-shape from its height: the top sphere above the top hemisphere
	 * center, the bottom sphere below the bottom hemisphere center, and between them the cylinder
	 * joining the two centers.
	 */
	@Override
	public final Vec3 limitInVolume(Vec3 result, Vec3 p) {
		final Vec3 center = MemoryAllocator.allocVec3();
		getCenter(center);
		final float pY = p.y;
		final float bottomSphereY = bottom.y + radius;
		// bottom.y + getTotalHeight() - radius is the height of the top hemisphere center.
		if (pY > bottom.y + getTotalHeight() - radius) {
			center.y += height / 2.0f;
			new Sphere(center, radius).limitInVolume(result, p);
		} else {
			// Moving down by half the straight height lands on the bottom hemisphere center, which
			// is also the base of the middle cylinder.
			center.y += -height / 2.0f;
			if (pY < bottomSphereY)
				new Sphere(center, radius).limitInVolume(result, p);
			else
				new Cylinder(center, radius, height).limitInVolume(result, p);
		}
		MemoryAllocator.free(center);
		return result;
	}
	
	@Override
	public IValueCopy set(IValueCopy obj) {
		return set((Capsule) obj);
	}
	
	public final Capsule set(Capsule o) {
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
	 * Writes a - b into this component by component, so the radius or height can come out
	 * negative.
	 */
	public Capsule subtract(Capsule a, Capsule b) {
		bottom.subtract(a.bottom, b.bottom);
		radius = a.radius - b.radius;
		height = a.height - b.height;
		return this;
	}
	
	/**
	 * Prints height before radius.
	 */
	@Override
	public final String toString() {
		return "Capsule(" + bottom.x + ", " + bottom.y + ", " + bottom.z + "; " + height + "; " + radius + ")";
	}
	
	/**
	 * Fits this capsule around o after transform. The center moves as a point, and the box
	 * half-extents (radius, half the total height, radius) pass through the absolute 3x3 part. The
	 * wider of X and Z becomes the radius, and the Y extent left above the caps becomes the
	 * straight height. Example: the identity gives r, h/2 + r, r, which returns radius r and
	 * height h.
	 */
	public final Capsule transform(Capsule o, Mat4x4 transform) {
		final Vec3 bottom = MemoryAllocator.allocVec3();
		final Vec3 halfExtents = MemoryAllocator.allocVec3();
		final Mat4x4 transformAbs = MemoryAllocator.allocMat();
		// This temporary holds the center until the shift at the end turns it into the bottom.
		o.getCenter(bottom);
		halfExtents.set(o.radius, o.getTotalHeight() / 2.0f, o.radius);
		transform.multiply(bottom, bottom);
		transformAbs.set(transform);
		transformAbs.abs3x3();
		transformAbs.transform(halfExtents, halfExtents);
		radius = MathFunc.max(halfExtents.x, halfExtents.z);
		height = MathFunc.max((halfExtents.y - radius) * 2.0f, 0.0f);
		// Uses the new radius and height, so it must come after both are assigned.
		bottom.y += -getTotalHeight() / 2.0f;
		this.bottom.set(bottom);
		MemoryAllocator.free(bottom);
		MemoryAllocator.free(halfExtents);
		MemoryAllocator.free(transformAbs);
		return this;
	}
	
	/**
	 * Lowest point of the capsule; the field is final, so setters copy into it instead of
	 * replacing it.
	 */
	private final Vec3 bottom;
	private float radius;
	/**
	 * Length of the straight section between the hemisphere centers.
	 */
	private float height;
	
	/**
	 * The IVolume overloads below cast their arguments to Capsule, so passing any other volume
	 * type throws ClassCastException.
	 */
	@Override
	public IVolume addScale(IVolume a, IVolume b, float t) {
		return addScale((Capsule) a, (Capsule) b, t);
	}
	
	@Override
	public IVolume concatenate(IVolume m) {
		return concatenate((Capsule) m);
	}
	
	@Override
	public IVolume interpolate(IVolume m0, IVolume m1, float alpha) {
		return interpolate((Capsule) m0, (Capsule) m1, alpha);
	}
	
	@Override
	public Object interpolate(Object m0, Object m1, float alpha) {
		return interpolate((Capsule)m0, (Capsule)m1, alpha);
	}
	
	@Override
	public IVolume subtract(IVolume a, IVolume b) {
		return subtract((Capsule) a, (Capsule) b);
	}
	
	@Override
	public IVolume transform(IVolume o, Mat4x4 transform) {
		return transform((Capsule) o, transform);
	}
}

/*
 * Models a sphere as a center vector and a radius and runs every volume operation on those two
 * values. addScale, interpolate, subtract, transform and set overwrite this sphere and return it,
 * so the receiver is the output. concatenate builds a fresh sphere, and the intersection methods
 * allocate new points and circles. Scratch objects borrowed from MemoryAllocator are freed before
 * the method returns.
 */
package com.ixledex.visibility;

import com.ixledex.math.Circle;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

public final class Sphere implements IVolume {

	private final Vec3	center;
	private float	radius;

	public Sphere(Vec3 center, float radius) {
		this.center = center.clone();
		this.radius = radius;
	}

	public static Sphere empty() {
		return new Sphere(Vec3.zero, 0);
	}

	public static Sphere max() {
		return new Sphere(Vec3.zero, Float.MAX_VALUE);
	}

	@Override
	public final IVolume addScale(IVolume a, IVolume b, float scale) {
		return addScale((Sphere) a, (Sphere) b, scale);
	}

	public final Sphere addScale(Sphere a, Sphere b, float scale) {
		// Center and radius both become a + b * scale; radii 1 and 2 with scale 0.5 give radius 2.
		this.center.addScale(a.center, b.center, scale);
		this.radius = a.radius + b.radius * scale;
		return this;
	}

	@Override
	public final Sphere clone() {
		return new Sphere(this.center, this.radius);
	}

	@Override
	public final IVolume concatenate(IVolume primitive) {
		return concatenate((Sphere) primitive);
	}

	public final Sphere concatenate(Sphere primitive) {
		Sphere result;
		Vec3 v;
		float l;

		v = MemoryAllocator.allocVec3();
		v.subtract(primitive.center, this.center);

		result = empty();

		l = v.magnitude();

		// When the center distance is at most the radius difference, the larger sphere is copied.
		// Equal radii at one center also land here and copy primitive, so a zero vector is never
		// rescaled.
		if (l <= MathFunc.abs(this.radius - primitive.radius)) {
			if (primitive.radius < this.radius)
				result.set(this); // Result is the larger sphere
			else
				result.set(primitive); // Result is the larger sphere
		} else {
			// Otherwise the new diameter spans both far edges. Centers (0,0,0) and (4,0,0) with
			// radius 1 each give radius (4 + 1 + 1) / 2 = 3, and v rescaled to 3 - 1 = 2 puts the
			// center at (2,0,0).
			float radius = (l + this.radius + primitive.radius) * 0.5f;
			v.magnitude(radius - this.radius);
			result.center.add(this.center, v);
			result.radius = radius;
		}

		MemoryAllocator.free(v);
		return result;
	}

	@Override
	public final float distanceToPlane(Plane plane, boolean far) {
		float distance = plane.distance(this.center);
		// far gives the lowest signed distance of any surface point, otherwise the highest.
		return far ? distance - this.radius : distance + this.radius;
	}

	public final Vec3 getCenter() {
		return this.center;
	}

	public final Vec3 getCenter(Vec3 dest) {
		dest.set(this.center);
		return dest;
	}

	public final float getRadius() {
		return this.radius;
	}

	@Override
	public final float getVolume() {
		// 4/3 * PI * r^3
		return (this.radius * this.radius * this.radius) * 4.1887903f;
	}

	@Override
	public final boolean insideFrustum(Frustum frustum) {
		boolean inside = true;

		// The sphere is outside only when its center lies at least one radius behind some plane; a
		// sum of exactly zero counts as outside.
		for (int i = 0; i < Frustum.NUM_PLANES; i++)
			if (frustum.getPlane(i).distance(this.center) + this.radius <= 0) {
				inside = false;
				break;
			}

		return inside;
	}

	@Override
	public final IData interpolate(IData a, IData b, float factor) {
		return interpolate((Sphere) a, (Sphere) b, factor);
	}

	@Override
	public final IVolume interpolate(IVolume a, IVolume b, float factor) {
		return interpolate((Sphere) a, (Sphere) b, factor);
	}

	public final Sphere interpolate(Sphere a, Sphere b, float factor) {
		this.center.interpolate(a.center, b.center, factor);
		this.radius = MathFunc.interpolate(a.radius, b.radius, factor);
		return this;
	}

	@Override
	public final Object interpolate(Object a, Object b, float factor) {
		return interpolate((Sphere) a, (Sphere) b, factor);
	}

	@Override
	public final IntersectTest intersectTest(Frustum frustum) {
		IntersectTest intersection = IntersectTest.Inside;

		// The first plane the sphere is wholly behind ends the loop with Outside. A plane cutting
		// through the sphere turns Inside into Intersect, and later planes never turn it back.
		for (int i = 0; i < Frustum.NUM_PLANES; i++) {
			float distance = frustum.getPlane(i).distance(this.center);
			if (distance + this.radius <= 0) {
				intersection = IntersectTest.Outside;
				break;
			}

			if (distance - this.radius < 0)
				intersection = IntersectTest.Intersect;
		}

		return intersection;
	}

	@Override
	public final IntersectTest intersectTest(IVolume primitive) {
		return intersectTest((Sphere) primitive);
	}

	public final IntersectTest intersectTest(Sphere primitive) {
		float distance = this.center.distance(primitive.center);
		// Centers farther apart than the radius sum give Outside, and closer than the radius
		// difference give Inside, as radii 3 and 1 at distance 1 do. Everything between, including
		// equal spheres at one center, is Intersect.
		return distance > this.radius + primitive.radius	? IntersectTest.Outside
															: distance < MathFunc.max(this.radius, primitive.radius) - MathFunc.min(this.radius, primitive.radius)	? IntersectTest.Inside
																																									: IntersectTest.Intersect;
	}

	public final Circle intersection(Sphere primitive) {
		float r1 = this.radius, r2 = primitive.radius, d = this.center.distance(primitive.center);

		// r comes from the triangle of both radii and the center distance, and the circle center
		// sits (d² - r2² + r1²) / 2d along n. Radii 5 and 5 at distance 6 give r = 0.5 * 48 / 6 =
		// 4 at offset 3.
		float r = 0.5f * MathFunc.sqrt((r1 + r2 + d) * (-d + r2 - r1) * (-d - r2 + r1) * (-d + r2 + r1)) / d;

		Vec3 n = new Vec3();
		n.subtract(primitive.center, this.center);
		n.normalize();

		Vec3 c = new Vec3();
		c.addScale(this.center, n, (d * d - r2 * r2 + r1 * r1) / (2 * d));

		return new Circle(c, r, n);
	}

	public final Vec3[] intersection(Line line) {
		Vec3 w, cmpo;
		Vec3[] points;
		float sqrt, b, d;

		w = new Vec3();
		w.subtract(this.center, line.getOrigin());
		// Points o + t * dir at radius from the center solve to t = b ± sqrt(d) when dir has unit
		// length. Origin 0, dir (1,0,0), center (5,0,0) and radius 3 give b = 5, d = 9 and points
		// at t = 8, then t = 2.
		b = line.getDirection().dot(w);
		d = b * b - w.dot(w) + this.radius * this.radius;

		// A negative discriminant returns an empty array, and a zero root gives the single tangent
		// point.
		if (d < 0)
			points = new Vec3[0];
		else {
			sqrt = MathFunc.sqrt(d);
			if (sqrt > 0) {
				cmpo = new Vec3();
				cmpo.addScale(line.getOrigin(), line.getDirection(), b + sqrt);
				w = new Vec3();
				w.addScale(line.getOrigin(), line.getDirection(), b - sqrt);
				points = new Vec3[] { cmpo, w };
			} else {
				cmpo = new Vec3();
				cmpo.addScale(line.getOrigin(), line.getDirection(), b);
				points = new Vec3[] { cmpo };
			}
		}

		return points;
	}

	@Override
	public final Vec3 limitInVolume(Vec3 dest, Vec3 point) {
		Vec3 w;
		w = MemoryAllocator.allocVec3();
		w.set(this.center);
		w.subtract(point, w);

		// A point beyond the radius is pulled back to the surface along the center-to-point
		// direction, so center 0, radius 2 and point (0,4,0) give (0,2,0). A point inside or on
		// the surface is copied as is.
		if (w.magnitudeSqr() > this.radius * this.radius) {
			w.magnitude(this.radius);
			dest.add(this.center, w);
		} else
			dest.set(point);

		MemoryAllocator.free(w);
		return dest;
	}

	@Override
	public final IValueCopy set(IValueCopy source) {
		return set((Sphere) source);
	}

	public final Sphere set(Vec3 center, float radius) {
		this.center.set(center);
		this.radius = radius;
		return this;
	}

	public final Sphere set(Sphere source) {
		this.center.set(source.center);
		this.radius = source.radius;
		return this;
	}

	public final void setCenter(Vec3 value) {
		this.center.set(value);
	}

	public final void setRadius(float value) {
		this.radius = value;
	}

	@Override
	public final IVolume subtract(IVolume a, IVolume b) {
		return subtract((Sphere) a, (Sphere) b);
	}

	public final Sphere subtract(Sphere a, Sphere b) {
		this.center.subtract(a.center, b.center);
		this.radius = a.radius - b.radius;
		return this;
	}

	@Override
	public final String toString() {
		return "Sphere(" + this.center.x + ", " + this.center.y + ", " + this.center.z + "; " + this.radius + ")";
	}

	@Override
	public final IVolume transform(IVolume volume, Mat4x4 transform) {
		return transform((Sphere) volume, transform);
	}

	public final Sphere transform(Sphere volume, Mat4x4 transform) {
		Vec3 axes;
		Mat4x4 m2;
		float r;

		axes = MemoryAllocator.allocVec3();
		m2 = MemoryAllocator.allocMat();

		// The center goes through the full transform. The radius becomes the largest component of
		// (r, r, r) after it passes through a copy of the matrix changed by abs3x3, so one radius
		// serves all axes.
		r = volume.radius;
		axes.set(r, r, r);

		transform.multiply(this.center, volume.center);
		m2.set(transform);
		m2.abs3x3();
		m2.transform(axes, axes);

		this.radius = MathFunc.max(axes.x, MathFunc.max(axes.y, axes.z));

		MemoryAllocator.free(axes);
		MemoryAllocator.free(m2);

		return this;
	}

}

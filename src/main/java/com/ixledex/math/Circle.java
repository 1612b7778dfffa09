package com.ixledex.math;

/**
 * Circle in space: a center, a radius and the normal of its plane.
 */
public class Circle
{
	private final Vec3 center = new Vec3();
	private final Vec3 normal = new Vec3();
	private final float radius;
	
	public Circle(Vec3 center, float radius, Vec3 normal)
	{
		this.center.set(center);
		this.radius = radius;
		this.normal.set(normal);
		this.normal.normalize();
	}
	
	/** out = the plane of the circle */
	public final Plane getPlane(Plane out)
	{
		out.setFromNormal(normal, center);
		return out;
	}
	
	/**
	 * out = the point of the circle closest to p. A point on the axis has no closest point, and
	 * gives the center. out may be p.
	 */
	public final Vec3 projectPoint(Vec3 out, Vec3 p)
	{
		Vec3 v = new Vec3().subtract(p, center);
		v.addScale(v, normal, -v.dot(normal));
		float len = v.magnitude();
		if (len == 0f)
			return out.set(center);
		return out.addScale(center, v, radius / len);
	}
}

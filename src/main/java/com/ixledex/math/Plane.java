package com.ixledex.math;

/**
 * Plane of the points p with normal . p + d = 0. With a unit normal, {@link #distance(Vec3)} is
 * the signed distance, positive on the side the normal points to.
 */
public class Plane
{
	private final Vec3 normal = new Vec3(0f, 0f, 1f);
	private float d;
	
	public final float getA()
	{
		return normal.x;
	}
	
	public final float getB()
	{
		return normal.y;
	}
	
	public final float getC()
	{
		return normal.z;
	}
	
	public final float getD()
	{
		return d;
	}
	
	/** The normal itself; not to be changed by the caller. */
	public final Vec3 getNormal()
	{
		return normal;
	}
	
	public final void setNormal(Vec3 n)
	{
		normal.set(n);
	}
	
	public final void setD(float d)
	{
		this.d = d;
	}
	
	public final void set(Plane p)
	{
		normal.set(p.normal);
		d = p.d;
	}
	
	/** The plane through point, facing along normal (brought to unit length). */
	public final void setFromNormal(Vec3 normal, Vec3 point)
	{
		this.normal.set(normal);
		this.normal.normalize();
		d = -this.normal.dot(point);
	}
	
	public final float distance(Vec3 p)
	{
		return normal.dot(p) + d;
	}
	
	/** out = the mirror image of in through this plane; out may be in. */
	public final Vec3 mirrorPoint(Vec3 out, Vec3 in)
	{
		return out.addScale(in, normal, -2f * distance(in));
	}
	
	/**
	 * out = the rotation seen in the mirror: reflecting, rotating by in and reflecting back is the
	 * rotation n * in * n, n taken as a pure quaternion. out may be in.
	 */
	public final Quat mirrorOrientation(Quat out, Quat in)
	{
		Quat n = new Quat(normal.x, normal.y, normal.z, 0f);
		out.multiply(n, in);
		return out.multiply(out, n).normalize();
	}
	
	/**
	 * out = where the line from point along direction meets the plane; out may be one of the
	 * arguments. A direction parallel to the plane, or a meeting behind point, leaves out at
	 * point.
	 */
	public final Vec3 projectAlongDirection(Vec3 out, Vec3 point, Vec3 direction)
	{
		return projectAlongDirection(out, point, direction, false);
	}
	
	/**
	 * @param bothWays true to take a meeting behind point as well
	 */
	public final Vec3 projectAlongDirection(Vec3 out, Vec3 point, Vec3 direction, boolean bothWays)
	{
		float dx = direction.x, dy = direction.y, dz = direction.z;
		float den = normal.x * dx + normal.y * dy + normal.z * dz;
		float t = (den == 0f) ? 0f : -distance(point) / den;
		if (t < 0f && !bothWays)
			t = 0f;
		return out.set(point.x + dx * t, point.y + dy * t, point.z + dz * t);
	}
}

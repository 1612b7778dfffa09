package com.ixledex.math;

import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

/**
 * Rotation quaternion (x, y, z, w), w being the scalar part. Operations write into this
 * quaternion and return it; the arguments are read before this is written, so they may be this.
 * Products follow the matrix order: (a * b) rotates by b first, then by a.
 */
public class Quat implements IData
{
	public float x, y, z, w;
	
	/** Creates the identity rotation. */
	public Quat()
	{
		this(0f, 0f, 0f, 1f);
	}
	
	public Quat(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	public final Quat set(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}
	
	public final Quat set(Quat q)
	{
		return set(q.x, q.y, q.z, q.w);
	}
	
	@Override
	public Quat clone()
	{
		return new Quat(x, y, z, w);
	}
	
	@Override
	public IValueCopy set(IValueCopy v)
	{
		return set((Quat)v);
	}
	
	/** Spherical interpolation, see {@link #slerp(Quat, Quat, float)}. */
	@Override
	public IData interpolate(IData from, IData to, float progress)
	{
		return slerp((Quat)from, (Quat)to, progress);
	}
	
	@Override
	public Object interpolate(Object from, Object to, float progress)
	{
		return slerp((Quat)from, (Quat)to, progress);
	}
	
	public final Quat setIdentity()
	{
		return set(0f, 0f, 0f, 1f);
	}
	
	public final boolean isIdentity()
	{
		return x == 0f && y == 0f && z == 0f && (w == 1f || w == -1f);
	}
	
	/** Negates the vector part: the inverse of a unit quaternion. */
	public final Quat conjugate()
	{
		return set(-x, -y, -z, w);
	}
	
	/** Inverse, also for a quaternion that is not of unit length. */
	public final Quat invert()
	{
		float n = x * x + y * y + z * z + w * w;
		return set(-x / n, -y / n, -z / n, w / n);
	}
	
	/** this = a * b */
	public final Quat multiply(Quat a, Quat b)
	{
		return set(
			a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
			a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
			a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
			a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z);
	}
	
	/** this = a * b^-1 */
	public final Quat divide(Quat a, Quat b)
	{
		float n = b.x * b.x + b.y * b.y + b.z * b.z + b.w * b.w;
		float bx = -b.x / n, by = -b.y / n, bz = -b.z / n, bw = b.w / n;
		return set(
			a.w * bx + a.x * bw + a.y * bz - a.z * by,
			a.w * by - a.x * bz + a.y * bw + a.z * bx,
			a.w * bz + a.x * by - a.y * bx + a.z * bw,
			a.w * bw - a.x * bx - a.y * by - a.z * bz);
	}
	
	private final float dot(Quat q)
	{
		return x * q.x + y * q.y + z * q.z + w * q.w;
	}
	
	/** Euclidean distance between the two sets of components. */
	public final float distance(Quat q)
	{
		float dx = x - q.x, dy = y - q.y, dz = z - q.z, dw = w - q.w;
		return MathFunc.sqrt(dx * dx + dy * dy + dz * dz + dw * dw);
	}
	
	final Quat normalize()
	{
		float n = MathFunc.sqrt(x * x + y * y + z * z + w * w);
		return n == 0f ? setIdentity() : set(x / n, y / n, z / n, w / n);
	}
	
	/**
	 * Spherical interpolation along the shorter arc: t = 0 gives a, t = 1 gives b (or -b, the same
	 * rotation). Nearly equal rotations are interpolated linearly and normalized.
	 */
	public final Quat slerp(Quat a, Quat b, float t)
	{
		float cos = a.dot(b);
		float sign = 1f;
		if (cos < 0f)
		{
			cos = -cos;
			sign = -1f;
		}
		float s0, s1;
		if (cos > 0.9995f)
		{
			s0 = 1f - t;
			s1 = t * sign;
		}
		else
		{
			float angle = (float)Math.acos(cos);
			float sin = (float)Math.sin(angle);
			s0 = (float)Math.sin((1f - t) * angle) / sin;
			s1 = (float)Math.sin(t * angle) / sin * sign;
		}
		set(s0 * a.x + s1 * b.x, s0 * a.y + s1 * b.y, s0 * a.z + s1 * b.z, s0 * a.w + s1 * b.w);
		return normalize();
	}
	
	/** out = this rotation applied to in; out may be in. */
	public final Vec3 rotate(Vec3 out, Vec3 in)
	{
		return rotate(out, in, x, y, z);
	}
	
	/** out = the inverse rotation applied to in; out may be in. */
	public final Vec3 rotateTransposed(Vec3 out, Vec3 in)
	{
		return rotate(out, in, -x, -y, -z);
	}
	
	/** v + 2w (u x v) + 2 u x (u x v), with u = (ux, uy, uz) */
	private final Vec3 rotate(Vec3 out, Vec3 in, float ux, float uy, float uz)
	{
		float vx = in.x, vy = in.y, vz = in.z;
		float cx = 2f * (uy * vz - uz * vy), cy = 2f * (uz * vx - ux * vz), cz = 2f * (ux * vy - uy * vx);
		out.set(
			vx + w * cx + (uy * cz - uz * cy),
			vy + w * cy + (uz * cx - ux * cz),
			vz + w * cz + (ux * cy - uy * cx));
		return out;
	}
	
	/** Rotation of rad radians around axis, which need not be of unit length. */
	public final Quat setAxisAngle(Vec3 axis, float rad)
	{
		float len = axis.magnitude();
		if (len == 0f)
			return setIdentity();
		float s = (float)Math.sin(rad * 0.5f) / len;
		return set(axis.x * s, axis.y * s, axis.z * s, (float)Math.cos(rad * 0.5f));
	}
	
	/**
	 * Writes the unit rotation axis into axis and returns the angle in radians, in [0, 2pi]. The
	 * identity gives the X axis and 0.
	 */
	public final float getAxisAngle(Vec3 axis)
	{
		float s = MathFunc.sqrt(x * x + y * y + z * z);
		if (s == 0f)
		{
			axis.set(1f, 0f, 0f);
			return 0f;
		}
		axis.set(x / s, y / s, z / s);
		return 2f * (float)Math.atan2(s, w);
	}
	
	/** this = rotX(ax) * rotY(ay) * rotZ(az): Z is applied first. */
	public final Quat setAnglesXYZ(float ax, float ay, float az)
	{
		Quat qx = new Quat().setAxisAngle(Vec3.axisX, ax);
		Quat qy = new Quat().setAxisAngle(Vec3.axisY, ay);
		Quat qz = new Quat().setAxisAngle(Vec3.axisZ, az);
		return multiply(qx, qy.multiply(qy, qz));
	}
	
	/** this = rotZ(az) * rotY(ay) * rotX(ax): X is applied first. */
	public final Quat setAnglesZYX(float ax, float ay, float az)
	{
		Quat qx = new Quat().setAxisAngle(Vec3.axisX, ax);
		Quat qy = new Quat().setAxisAngle(Vec3.axisY, ay);
		Quat qz = new Quat().setAxisAngle(Vec3.axisZ, az);
		return multiply(qz, qy.multiply(qy, qx));
	}
	
	/** Shortest rotation taking the direction of from onto the direction of to. */
	public final Quat setVectorRotation(Vec3 from, Vec3 to)
	{
		float lf = from.magnitude(), lt = to.magnitude();
		float fx = from.x / lf, fy = from.y / lf, fz = from.z / lf;
		float tx = to.x / lt, ty = to.y / lt, tz = to.z / lt;
		float d = fx * tx + fy * ty + fz * tz;
		if (d < -0.999999f)
		{
			// Opposite directions: a half turn around any axis perpendicular to from.
			Vec3 axis = new Vec3().cross(new Vec3(fx, fy, fz), Vec3.axisX);
			if (axis.magnitudeSqr() < 1e-6f)
				axis.cross(new Vec3(fx, fy, fz), Vec3.axisY);
			return setAxisAngle(axis, (float)Math.PI);
		}
		set(fy * tz - fz * ty, fz * tx - fx * tz, fx * ty - fy * tx, 1f + d);
		return normalize();
	}
	
	/**
	 * Splits this rotation into swing * twist, twist being the part around axis (a unit vector)
	 * and swing the rest.
	 */
	public final void getTwistDecomposition(Quat swing, Quat twist, Vec3 axis)
	{
		float p = x * axis.x + y * axis.y + z * axis.z;
		twist.set(axis.x * p, axis.y * p, axis.z * p, w);
		if (twist.x * twist.x + twist.y * twist.y + twist.z * twist.z + w * w < 1e-12f)
			twist.setIdentity();
		else
			twist.normalize();
		swing.divide(this, twist);
	}
	
	/**
	 * The look-at axes of a camera turned by this rotation: it looks along -Z, with Y up and X to
	 * the right.
	 */
	public final Vec3 getLookAtForward(Vec3 out)
	{
		return rotate(out, out.set(0f, 0f, -1f));
	}
	
	public final Vec3 getLookAtLeft(Vec3 out)
	{
		return rotate(out, out.set(-1f, 0f, 0f));
	}
	
	public final Vec3 getLookAtUp(Vec3 out)
	{
		return rotate(out, out.set(0f, 1f, 0f));
	}
}

package com.ixledex.math;

import com.ixledex.util.IValueCopy;

/**
 * 4x4 float matrix stored column-major as OpenGL reads it: the element at row r and column c is
 * m[c * 4 + r], and the translation is m[12], m[13], m[14]. Points are column vectors, so
 * (a * b) applies b first. Operations write into this matrix and return it; they read their
 * arguments first, so an argument may be this.
 */
public final class Mat4x4 implements IValueCopy
{
	public final float[] m = new float[16];
	
	/** Creates an identity matrix. */
	public Mat4x4()
	{
		setIdentity();
	}
	
	/** Creates a matrix holding a copy of the 16 column-major values. */
	public Mat4x4(float[] values)
	{
		System.arraycopy(values, 0, m, 0, 16);
	}
	
	public static final Mat4x4 identity()
	{
		return new Mat4x4();
	}
	
	/** Creates n identity matrices. */
	public static final Mat4x4[] allocate(int n)
	{
		Mat4x4[] result = new Mat4x4[n];
		for (int i = 0; i < n; i++)
			result[i] = new Mat4x4();
		return result;
	}
	
	/**
	 * out = a * b. Null stands for identity, as in Mesh.getMatrix: with both null the result is
	 * null, with one null the other is copied.
	 */
	public static final Mat4x4 multiply(Mat4x4 out, Mat4x4 a, Mat4x4 b)
	{
		if (a == null)
			return b == null ? null : out.set(b);
		if (b == null)
			return out.set(a);
		return out.multiply(a, b);
	}
	
	@Override
	public Mat4x4 clone()
	{
		return new Mat4x4(m);
	}
	
	public final Mat4x4 set(Mat4x4 a)
	{
		System.arraycopy(a.m, 0, m, 0, 16);
		return this;
	}
	
	@Override
	public IValueCopy set(IValueCopy v)
	{
		return set((Mat4x4)v);
	}
	
	public final Mat4x4 setIdentity()
	{
		for (int i = 0; i < 16; i++)
			m[i] = (i % 5 == 0) ? 1f : 0f;
		return this;
	}
	
	/** Sets the rotation and scale part to identity; the rest is kept. */
	public final Mat4x4 setIdentity3x3()
	{
		m[0] = 1f; m[1] = 0f; m[2] = 0f;
		m[4] = 0f; m[5] = 1f; m[6] = 0f;
		m[8] = 0f; m[9] = 0f; m[10] = 1f;
		return this;
	}
	
	public final boolean isIdentity()
	{
		for (int i = 0; i < 16; i++)
			if (m[i] != ((i % 5 == 0) ? 1f : 0f))
				return false;
		return true;
	}
	
	public final Mat4x4 transpose()
	{
		for (int c = 0; c < 4; c++)
			for (int r = c + 1; r < 4; r++)
			{
				float t = m[c * 4 + r];
				m[c * 4 + r] = m[r * 4 + c];
				m[r * 4 + c] = t;
			}
		return this;
	}
	
	/** this = a * b */
	public final Mat4x4 multiply(Mat4x4 a, Mat4x4 b)
	{
		float[] x = a.m, y = b.m;
		float[] r = new float[16];
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 4; row++)
				r[c * 4 + row] = x[row] * y[c * 4] + x[4 + row] * y[c * 4 + 1] + x[8 + row] * y[c * 4 + 2] + x[12 + row] * y[c * 4 + 3];
		System.arraycopy(r, 0, m, 0, 16);
		return this;
	}
	
	/** this = a * b for affine matrices: the last rows are taken as (0, 0, 0, 1). */
	public final Mat4x4 multiply3x4(Mat4x4 a, Mat4x4 b)
	{
		float[] x = a.m, y = b.m;
		float[] r = new float[16];
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 3; row++)
				r[c * 4 + row] = x[row] * y[c * 4] + x[4 + row] * y[c * 4 + 1] + x[8 + row] * y[c * 4 + 2];
		r[12] += x[12];
		r[13] += x[13];
		r[14] += x[14];
		r[15] = 1f;
		System.arraycopy(r, 0, m, 0, 16);
		return this;
	}
	
	/** this = projection * modelview */
	public final Mat4x4 multiplyProjectionModelview(Mat4x4 projection, Mat4x4 modelview)
	{
		return multiply(projection, modelview);
	}
	
	/** out = this * (in, 1), the point taken as affine. */
	public final Vec3 multiply(Vec3 out, Vec3 in)
	{
		float x = in.x, y = in.y, z = in.z;
		return out.set(
			m[0] * x + m[4] * y + m[8] * z + m[12],
			m[1] * x + m[5] * y + m[9] * z + m[13],
			m[2] * x + m[6] * y + m[10] * z + m[14]);
	}
	
	/** out = this * in */
	public final Vec4 multiply(Vec4 out, Vec4 in)
	{
		float x = in.x, y = in.y, z = in.z, w = in.w;
		return out.set(
			m[0] * x + m[4] * y + m[8] * z + m[12] * w,
			m[1] * x + m[5] * y + m[9] * z + m[13] * w,
			m[2] * x + m[6] * y + m[10] * z + m[14] * w,
			m[3] * x + m[7] * y + m[11] * z + m[15] * w);
	}
	
	/** out = the 3x3 part times in: a direction, without the translation. */
	public final Vec3 transform(Vec3 out, Vec3 in)
	{
		float x = in.x, y = in.y, z = in.z;
		return out.set(
			m[0] * x + m[4] * y + m[8] * z,
			m[1] * x + m[5] * y + m[9] * z,
			m[2] * x + m[6] * y + m[10] * z);
	}
	
	/** out = the transposed 3x3 part times in: the inverse direction for a rotation. */
	public final Vec3 transformTransposed(Vec3 out, Vec3 in)
	{
		float x = in.x, y = in.y, z = in.z;
		return out.set(
			m[0] * x + m[1] * y + m[2] * z,
			m[4] * x + m[5] * y + m[6] * z,
			m[8] * x + m[9] * y + m[10] * z);
	}
	
	/**
	 * this = src^-1
	 * @throws IllegalArgumentException when src is singular.
	 */
	public final Mat4x4 inverse(Mat4x4 src)
	{
		float[] a = src.m;
		float[] inv = new float[16];
		inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15] + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
		inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15] - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
		inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15] + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
		inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14] - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
		inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15] - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
		inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15] + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
		inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15] - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
		inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14] + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
		inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15] + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
		inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15] - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
		inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15] + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
		inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14] - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
		inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11] - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
		inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11] + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
		inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11] - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
		inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10] + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
		float det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
		if (det == 0f || Float.isNaN(det))
			throw new IllegalArgumentException("Matrix is not invertible");
		for (int i = 0; i < 16; i++)
			m[i] = inv[i] / det;
		return this;
	}
	
	/** this = (src^-1)^T, the matrix that carries normals. */
	public final Mat4x4 inverseTranspose(Mat4x4 src)
	{
		return inverse(src).transpose();
	}
	
	/** Sets the 3x3 part to the rotation of q; the rest is kept. */
	public final Mat4x4 setRotation(Quat q)
	{
		float x = q.x, y = q.y, z = q.z, w = q.w;
		m[0] = 1f - 2f * (y * y + z * z); m[1] = 2f * (x * y + w * z);      m[2] = 2f * (x * z - w * y);
		m[4] = 2f * (x * y - w * z);      m[5] = 1f - 2f * (x * x + z * z); m[6] = 2f * (y * z + w * x);
		m[8] = 2f * (x * z + w * y);      m[9] = 2f * (y * z - w * x);      m[10] = 1f - 2f * (x * x + y * y);
		return this;
	}
	
	/** this = this * rotation(q), on the 3x3 part. */
	public final Mat4x4 rotate(Quat q)
	{
		Mat4x4 r = new Mat4x4().setRotation(q);
		float[] b = r.m;
		float[] res = new float[9];
		for (int c = 0; c < 3; c++)
			for (int row = 0; row < 3; row++)
				res[c * 3 + row] = m[row] * b[c * 4] + m[4 + row] * b[c * 4 + 1] + m[8 + row] * b[c * 4 + 2];
		for (int c = 0; c < 3; c++)
			for (int row = 0; row < 3; row++)
				m[c * 4 + row] = res[c * 3 + row];
		return this;
	}
	
	/** this = this * scale(s): the first three columns are scaled. */
	public final Mat4x4 scale(Vec3 s)
	{
		return scale3x3(s);
	}
	
	public final Mat4x4 scale3x3(Vec3 s)
	{
		for (int row = 0; row < 3; row++)
		{
			m[row] *= s.x;
			m[4 + row] *= s.y;
			m[8 + row] *= s.z;
		}
		return this;
	}
	
	/** Brings each of the first three columns to unit length. */
	public final Mat4x4 unscale3x3()
	{
		for (int c = 0; c < 3; c++)
		{
			float len = MathFunc.sqrt(m[c * 4] * m[c * 4] + m[c * 4 + 1] * m[c * 4 + 1] + m[c * 4 + 2] * m[c * 4 + 2]);
			if (len != 0f)
				for (int row = 0; row < 3; row++)
					m[c * 4 + row] /= len;
		}
		return this;
	}
	
	/** Takes the absolute value of each element of the 3x3 part. */
	public final Mat4x4 abs3x3()
	{
		for (int c = 0; c < 3; c++)
			for (int row = 0; row < 3; row++)
				m[c * 4 + row] = MathFunc.abs(m[c * 4 + row]);
		return this;
	}
	
	/** this = this * translation(v) */
	public final Mat4x4 translateLocal(Vec3 v)
	{
		m[12] += m[0] * v.x + m[4] * v.y + m[8] * v.z;
		m[13] += m[1] * v.x + m[5] * v.y + m[9] * v.z;
		m[14] += m[2] * v.x + m[6] * v.y + m[10] * v.z;
		return this;
	}
	
	public final Mat4x4 setTranslationWorld(Vec3 v)
	{
		m[12] = v.x;
		m[13] = v.y;
		m[14] = v.z;
		return this;
	}
	
	public final Vec3 getTranslationWorld(Vec3 out)
	{
		return out.set(m[12], m[13], m[14]);
	}
	
	/**
	 * Splits the 3x3 part into a rotation and the lengths of its columns, for a matrix without
	 * shear or mirroring.
	 */
	public final void getRotationAndScale(Quat rotation, Vec3 scale)
	{
		Mat4x4 r = clone().unscale3x3();
		scale.set(
			MathFunc.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]),
			MathFunc.sqrt(m[4] * m[4] + m[5] * m[5] + m[6] * m[6]),
			MathFunc.sqrt(m[8] * m[8] + m[9] * m[9] + m[10] * m[10]));
		r.getRotation(rotation);
	}
	
	/** The rotation of an orthonormal 3x3 part. */
	private final Quat getRotation(Quat q)
	{
		float m00 = m[0], m11 = m[5], m22 = m[10];
		float trace = m00 + m11 + m22;
		if (trace > 0f)
		{
			float s = MathFunc.sqrt(trace + 1f) * 2f;
			q.set((m[6] - m[9]) / s, (m[8] - m[2]) / s, (m[1] - m[4]) / s, 0.25f * s);
		}
		else if (m00 > m11 && m00 > m22)
		{
			float s = MathFunc.sqrt(1f + m00 - m11 - m22) * 2f;
			q.set(0.25f * s, (m[4] + m[1]) / s, (m[8] + m[2]) / s, (m[6] - m[9]) / s);
		}
		else if (m11 > m22)
		{
			float s = MathFunc.sqrt(1f + m11 - m00 - m22) * 2f;
			q.set((m[4] + m[1]) / s, 0.25f * s, (m[9] + m[6]) / s, (m[8] - m[2]) / s);
		}
		else
		{
			float s = MathFunc.sqrt(1f + m22 - m00 - m11) * 2f;
			q.set((m[8] + m[2]) / s, (m[9] + m[6]) / s, 0.25f * s, (m[1] - m[4]) / s);
		}
		return q.normalize();
	}
	
	/**
	 * Sets the view matrix of a camera at eye looking at target: the camera looks along -Z with Y
	 * up, as in OpenGL.
	 */
	public final Mat4x4 lookAt(Vec3 eye, Vec3 target, Vec3 up)
	{
		Vec3 f = new Vec3().subtract(target, eye);
		f.normalize();
		Vec3 s = new Vec3().cross(f, up);
		s.normalize();
		Vec3 u = new Vec3().cross(s, f);
		m[0] = s.x; m[4] = s.y; m[8] = s.z;
		m[1] = u.x; m[5] = u.y; m[9] = u.z;
		m[2] = -f.x; m[6] = -f.y; m[10] = -f.z;
		m[3] = 0f; m[7] = 0f; m[11] = 0f;
		m[12] = -s.dot(eye);
		m[13] = -u.dot(eye);
		m[14] = f.dot(eye);
		m[15] = 1f;
		return this;
	}
	
	/** Sets the view matrix of a camera turned by rotation and placed at position. */
	public final Mat4x4 lookAt(Quat rotation, Vec3 position)
	{
		setRotation(rotation).transpose3x3();
		m[3] = 0f; m[7] = 0f; m[11] = 0f; m[15] = 1f;
		m[12] = 0f; m[13] = 0f; m[14] = 0f;
		Vec3 t = transform(new Vec3(), position);
		m[12] = -t.x;
		m[13] = -t.y;
		m[14] = -t.z;
		return this;
	}
	
	private final Mat4x4 transpose3x3()
	{
		float t;
		t = m[1]; m[1] = m[4]; m[4] = t;
		t = m[2]; m[2] = m[8]; m[8] = t;
		t = m[6]; m[6] = m[9]; m[9] = t;
		return this;
	}
	
	/** The camera position of this view matrix. */
	public final Vec3 getLookAtPosition(Vec3 out)
	{
		float tx = m[12], ty = m[13], tz = m[14];
		return out.set(
			-(m[0] * tx + m[1] * ty + m[2] * tz),
			-(m[4] * tx + m[5] * ty + m[6] * tz),
			-(m[8] * tx + m[9] * ty + m[10] * tz));
	}
	
	/** The camera rotation of this view matrix (see {@link #lookAt(Quat, Vec3)}). */
	public final Quat getLookAtRotation(Quat out)
	{
		return getRotation(out).conjugate();
	}
	
	public final Vec3 getLookAtLeft(Vec3 out)
	{
		return out.set(-m[0], -m[4], -m[8]);
	}
	
	public final Vec3 getLookAtUp(Vec3 out)
	{
		return out.set(m[1], m[5], m[9]);
	}
	
	public final Vec3 getLookAtForward(Vec3 out)
	{
		return out.set(-m[2], -m[6], -m[10]);
	}
	
	/** Sets an orthographic projection, as glOrtho does. */
	public final Mat4x4 setOrthographicProjection(float left, float right, float bottom, float top, float near, float far)
	{
		setIdentity();
		m[0] = 2f / (right - left);
		m[5] = 2f / (top - bottom);
		m[10] = -2f / (far - near);
		m[12] = -(right + left) / (right - left);
		m[13] = -(top + bottom) / (top - bottom);
		m[14] = -(far + near) / (far - near);
		return this;
	}
	
	/** The near plane distance of a perspective projection matrix. */
	public final float getPerspectiveNear()
	{
		return m[14] / (m[10] - 1f);
	}
	
	/** The far plane distance of a perspective projection matrix. */
	public final float getPerspectiveFar()
	{
		return m[14] / (m[10] + 1f);
	}
	
	/** Equal when all 16 values are equal. */
	@Override
	public final boolean equals(Object o)
	{
		return o instanceof Mat4x4 && java.util.Arrays.equals(m, ((Mat4x4)o).m);
	}
	
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder("Mat4x4(");
		for (int row = 0; row < 4; row++)
			sb.append("\n\t").append(m[row]).append('\t').append(m[4 + row]).append('\t').append(m[8 + row]).append('\t').append(m[12 + row]);
		return sb.append(")").toString();
	}
}

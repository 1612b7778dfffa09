package mathutil;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

/**
 * Splits an affine matrix into the parts of a {@link Transform}: M = T * (mirror) * R * Sr * S *
 * Sr^T, with T the translation, mirror the negation of all axes when the determinant is negative,
 * R a rotation, S a scale along the axes turned by the rotation Sr.
 * 
 * The 3x3 part is taken apart by polar decomposition (A = R * P, P symmetric), then P by its
 * eigenvectors (P = Sr * S * Sr^T).
 */
public final class MatrixDecomposer
{
	private static final int MAX_ITERATIONS = 32;
	private static final double EPSILON = 1e-12;
	
	private MatrixDecomposer()
	{
	}
	
	public static final void decompose(Mat4x4 matrix, Transform out)
	{
		float[] m = matrix.m;
		double[][] a = new double[3][3];
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				a[r][c] = m[c * 4 + r];
		
		out.setPosition(new Vec3(m[12], m[13], m[14]));
		
		double det = det(a);
		boolean mirror = det < 0;
		if (mirror)
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 3; c++)
					a[r][c] = -a[r][c];
		
		Quat rotation = new Quat();
		Vec3 scale = new Vec3();
		Quat scaleRotation = new Quat();
		if (Math.abs(det) < EPSILON)
		{
			// A flat matrix has no polar decomposition: its columns give the rotation and scale.
			toMatrix(a).getRotationAndScale(rotation, scale);
		}
		else
		{
			double[][] q = polar(a);
			double[][] p = multiply(transpose(q), a);
			double[][] v = new double[3][3];
			// v is a product of rotations, so it is a rotation too.
			double[] d = eigen(p, v);
			toMatrix(q).getRotationAndScale(rotation, new Vec3());
			toMatrix(v).getRotationAndScale(scaleRotation, new Vec3());
			scale.set((float)d[0], (float)d[1], (float)d[2]);
		}
		
		out.setRotation(rotation);
		out.setScale(scale);
		if (out.hasScale())
			out.setScaleRotate(scaleRotation);
		out.setInverseAxis(mirror);
	}
	
	private static final Mat4x4 toMatrix(double[][] a)
	{
		Mat4x4 result = new Mat4x4();
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				result.m[c * 4 + r] = (float)a[r][c];
		return result;
	}
	
	private static final double det(double[][] a)
	{
		return a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1])
			- a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
			+ a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
	}
	
	private static final double[][] transpose(double[][] a)
	{
		double[][] t = new double[3][3];
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				t[r][c] = a[c][r];
		return t;
	}
	
	private static final double[][] multiply(double[][] a, double[][] b)
	{
		double[][] r = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
		return r;
	}
	
	/** The rotation of the polar decomposition, by averaging with the inverse transpose. */
	private static final double[][] polar(double[][] a)
	{
		double[][] q = new double[3][3];
		for (int r = 0; r < 3; r++)
			q[r] = a[r].clone();
		for (int it = 0; it < MAX_ITERATIONS; it++)
		{
			double d = det(q);
			// inverse transpose = cofactor matrix / det
			double[][] cof = {
				{ q[1][1] * q[2][2] - q[1][2] * q[2][1], q[1][2] * q[2][0] - q[1][0] * q[2][2], q[1][0] * q[2][1] - q[1][1] * q[2][0] },
				{ q[0][2] * q[2][1] - q[0][1] * q[2][2], q[0][0] * q[2][2] - q[0][2] * q[2][0], q[0][1] * q[2][0] - q[0][0] * q[2][1] },
				{ q[0][1] * q[1][2] - q[0][2] * q[1][1], q[0][2] * q[1][0] - q[0][0] * q[1][2], q[0][0] * q[1][1] - q[0][1] * q[1][0] } };
			double change = 0;
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 3; c++)
				{
					double next = 0.5 * (q[r][c] + cof[r][c] / d);
					change += Math.abs(next - q[r][c]);
					q[r][c] = next;
				}
			if (change < 1e-10)
				break;
		}
		return q;
	}
	
	/**
	 * Eigenvalues of the symmetric matrix s by Jacobi rotations; the eigenvectors go in the
	 * columns of v.
	 */
	private static final double[] eigen(double[][] s, double[][] v)
	{
		double[][] a = new double[3][3];
		for (int r = 0; r < 3; r++)
		{
			a[r] = s[r].clone();
			v[r][0] = v[r][1] = v[r][2] = 0;
			v[r][r] = 1;
		}
		for (int sweep = 0; sweep < 50; sweep++)
		{
			double off = a[0][1] * a[0][1] + a[0][2] * a[0][2] + a[1][2] * a[1][2];
			if (off < 1e-20)
				break;
			for (int p = 0; p < 2; p++)
				for (int q = p + 1; q < 3; q++)
				{
					if (Math.abs(a[p][q]) < 1e-20)
						continue;
					double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
					double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
					if (theta == 0)
						t = 1;
					double c = 1 / Math.sqrt(t * t + 1), sn = t * c;
					for (int k = 0; k < 3; k++)
					{
						double akp = a[k][p], akq = a[k][q];
						a[k][p] = c * akp - sn * akq;
						a[k][q] = sn * akp + c * akq;
					}
					for (int k = 0; k < 3; k++)
					{
						double apk = a[p][k], aqk = a[q][k];
						a[p][k] = c * apk - sn * aqk;
						a[q][k] = sn * apk + c * aqk;
					}
					for (int k = 0; k < 3; k++)
					{
						double vkp = v[k][p], vkq = v[k][q];
						v[k][p] = c * vkp - sn * vkq;
						v[k][q] = sn * vkp + c * vkq;
					}
				}
		}
		return new double[] { a[0][0], a[1][1], a[2][2] };
	}
}

/*
 * Works out the polygon's normal from its corner positions, drops the normal's largest axis and
 * works in the 2D plane that remains. It then clips one ear at a time from the remaining corners
 * until three are left. A polygon of n corners yields n-2 triangles that share its VertexIndexed
 * objects.
 */
package com.ixledex.model.reader;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

/**
 * Splits a polygon, convex or not, into triangles by ear clipping, keeping its winding. The polygon is
 * projected on the plane of its largest normal axis.
 */
public final class Triangulation {
	private Triangulation () {
	}

	/**
	 * The triangles of the polygon, with no smooth group (callers set it); fewer than 3 corners give none.
	 */
	public static GeometryIndexed.FaceIndexed[] triangulate (GeometryIndexed.VertexIndexed[] polygon, Vec3Array positions) {
		final int n = polygon.length;
		if (n < 3)
			return new GeometryIndexed.FaceIndexed[0];

		// Newell's normal of the polygon
		final Vec3[] p = new Vec3[n];
		for (int i = 0; i < n; i++)
			p[i] = positions.get(polygon[i].positionID, new Vec3());
		float nx = 0, ny = 0, nz = 0;
		// Newell sums each edge's contribution, so concave or slightly non-planar polygons still
		// get a usable normal; for the square (0,0,0),(1,0,0),(1,1,0),(0,1,0) only the third edge
		// adds, giving nz = (1-0)*(1+1) = 2.
		for (int i = 0; i < n; i++) {
			final Vec3 a = p[i], b = p[(i + 1) % n];
			nx += (a.y - b.y) * (a.z + b.z);
			ny += (a.z - b.z) * (a.x + b.x);
			nz += (a.x - b.x) * (a.y + b.y);
		}
		final float ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
		final float[] u = new float[n], v = new float[n];
		float sign;
		for (int i = 0; i < n; i++) {
			if (az >= ax && az >= ay) {
				u[i] = p[i].x;
				v[i] = p[i].y;
			} else if (ax >= ay) {
				u[i] = p[i].y;
				v[i] = p[i].z;
			} else {
				u[i] = p[i].z;
				v[i] = p[i].x;
			}
		}
		// The sign of the dropped component tells which way the projected winding turns, so convex
		// corners test positive whichever way the polygon faces; a zero normal counts as +1.
		sign = (az >= ax && az >= ay) ? nz : (ax >= ay ? nx : ny);
		sign = sign < 0 ? -1 : 1;

		final int[] remaining = new int[n];
		for (int i = 0; i < n; i++)
			remaining[i] = i;
		int count = n;
		// n-3 ears are clipped in the loop and the last three corners form the final triangle.
		final GeometryIndexed.FaceIndexed[] result = new GeometryIndexed.FaceIndexed[n - 2];
		int r = 0;
		while (count > 3) {
			// If no ear is found, as in degenerate input, corner 0 is clipped anyway, so count
			// still drops each pass and the loop ends.
			int ear = 0;
			for (int k = 0; k < count; k++) {
				if (isEar(remaining, count, k, u, v, sign)) {
					ear = k;
					break;
				}
			}
			result[r++] = face(polygon, remaining[(ear + count - 1) % count], remaining[ear], remaining[(ear + 1) % count]);
			// Removes the ear's tip corner and keeps the remaining corners in their order.
			System.arraycopy(remaining, ear + 1, remaining, ear, count - ear - 1);
			count--;
		}
		result[r] = face(polygon, remaining[0], remaining[1], remaining[2]);
		return result;
	}

	private static float cross (float[] u, float[] v, int a, int b, int c) {
		return (u[b] - u[a]) * (v[c] - v[a]) - (v[b] - v[a]) * (u[c] - u[a]);
	}

	/** convex corner k whose triangle holds no other remaining corner */
	private static boolean isEar (int[] remaining, int count, int k, float[] u, float[] v, float sign) {
		final int a = remaining[(k + count - 1) % count], b = remaining[k], c = remaining[(k + 1) % count];
		// A reflex or collinear corner is not an ear.
		if (cross(u, v, a, b, c) * sign <= 0)
			return false;
		for (int i = 0; i < count; i++) {
			final int q = remaining[i];
			if (q == a || q == b || q == c)
				continue;
			// A corner inside the triangle or on its edge (>= 0) blocks the ear.
			if (cross(u, v, a, b, q) * sign >= 0 && cross(u, v, b, c, q) * sign >= 0 && cross(u, v, c, a, q) * sign >= 0)
				return false;
		}
		return true;
	}

	private static GeometryIndexed.FaceIndexed face (GeometryIndexed.VertexIndexed[] polygon, int a, int b, int c) {
		final GeometryIndexed.FaceIndexed face = new GeometryIndexed.FaceIndexed(false);
		face.setVertex(0, polygon[a]);
		face.setVertex(1, polygon[b]);
		face.setVertex(2, polygon[c]);
		return face;
	}
}

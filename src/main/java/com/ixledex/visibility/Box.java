/*
 * Axis-aligned box held as two owned corner vectors, min and max, used as an IVolume for
 * visibility tests against spheres, frustum planes and other boxes. addScale, interpolate,
 * subtract, set and transform write into this box and return it, while concatenate and clone
 * return new boxes. The IVolume, IData and IValueCopy overloads cast their arguments to Box, so
 * another volume type throws ClassCastException. Temporary vectors and matrices come from
 * MemoryAllocator and are freed before each method returns.
 */
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;
import com.ixledex.util.IValueCopy;

public final class Box implements IVolume
{
	private final Vec3 min;
	private final Vec3 max;
	
	/**
	 * Corners are cloned so the box never shares the caller's vectors; getMin and getMax, though,
	 * return the internal ones, so changing those changes the box.
	 */
	public Box(Vec3 min, Vec3 max) 
	{
		this.min = min.clone();
		this.max = max.clone();
	}
	
	public static Box empty() 
	{
		return new Box(Vec3.zero, Vec3.zero);
	}
	
	public static Box max() 
	{
		return new Box(Vec3.minPoint, Vec3.maxPoint);
	}
	
	/**
	 * Same two points as max() with min and max swapped.
	 */
	public static Box notInitialized() 
	{
		return new Box(Vec3.maxPoint, Vec3.minPoint);
	}
	
	public final Box addScale(Box volume, Box volume2, float scale)
	{
		min.addScale(volume.min, volume2.min, scale);
		max.addScale(volume.max, volume2.max, scale);
		return this;
	}
	
	@Override
	public final IVolume addScale(IVolume v1, IVolume v2, float scale) 
	{
		return addScale((Box)v1, (Box)v2, scale);
	}
	
	@Override
	public final Box clone() 
	{
		return new Box(this.min, this.max);
	}
	
	public final boolean collideWith(Sphere sphere) 
	{
		// Only the center's components are kept, so the pooled vector is freed right away.
		Vec3 p = sphere.getCenter(MemoryAllocator.allocVec3());
		float x = p.x;
		float y = p.y;
		float z = p.z;
		
		MemoryAllocator.free(p);
		
		float r = sphere.getRadius();
		
		// Each axis adds the squared gap from the center to the nearer face, or zero when the
		// center lies within that slab; the sum is the squared distance to the box's closest
		// point. For a box spanning 0 to 1 on each axis, center (3, 0.5, 0.5) and radius 2, the
		// gap is 2 and the sum is 4 <= 4, so touching counts as a collision.
		float mag = 0;
		float mag2 = 0;
		float mag3 = 0;
		float v = x - min.x;
		
		if (v < 0) 
			mag = v*v; 
		else 
		{
			v = x - max.x;
			if (v > 0) mag = v*v;
		}
		
		v = y - min.y;
		if (v < 0) 
			mag2 = v*v; 
		else 
		{
			v = y - max.y;
			if (v > 0) mag2 = v*v;
		}
		
		v = z - min.z;
		if (v < 0) 
			mag3 = v*v; 
		else 
		{
			v = z - max.z;
			if (v > 0) mag3 = v*v;
		}
		
		mag = mag + mag2 + mag3;
		
		return mag <= r*r;
	}
	
	// create a new bounding box enclosing this box and the input box
	public final Box concatenate(Box box) 
	{
		// Both corners of the fresh box are overwritten by componentwise min and max, so its zero
		// corners never reach the result.
		Box concat = empty();
		concat.min.min(this.min, box.min);
		concat.max.max(this.max, box.max);
		return concat;
	}
	
	@Override
	public final IVolume concatenate(IVolume volume)
	{
		return concatenate((Box)volume);
	}
	
	// signed distance to the plane of the corner nearest (positive) or
	// farthest (!positive) along the plane normal
	@Override
	public final float distanceToPlane(Plane plane, boolean positive) 
	{
		float a = plane.getA();
		float b = plane.getB();
		float c = plane.getC();
		float d = plane.getD();
		
		float x = 0;
		float y = 0;
		float z = 0;

		// if normal has positive component, start with the minimum point
		if (positive)
		{
			// With positive the chosen corner has the smallest dot product with the normal, giving
			// the lowest signed distance of the eight corners; otherwise the highest. For plane x
			// = 0 (a = 1, d = 0) and a box from x = 2 to 5, positive gives 2 and the other case 5.
			x = (a >= (float)0) ? min.x : max.x;
			y = (b >= (float)0) ? min.y : max.y;
			z = (c >= (float)0) ? min.z : max.z;
		}
		else
		{
			x = (a >= (float)0) ? max.x : min.x;
			y = (b >= (float)0) ? max.y : min.y;
			z = (c >= (float)0) ? max.z : min.z;
		}

		return (x * a + y * b + z * c + d);
	}
	
	public final Vec3 getCenter(Vec3 center) 
	{
		// Writes into the caller's vector and returns it.
		center.add(this.max, this.min);
		center.multiply(0.5f);
		return center;
	}
	
	public final Vec3 getMax() 
	{
		return this.max;
	}
	
	public final Vec3 getMin() 
	{
		return this.min;
	}
	
	public final Vec3 getSize(Vec3 size) 
	{
		size.subtract(this.max, this.min);
		return size;
	}
	
	@Override
	public final float getVolume() 
	{
		return (max.x - min.x) * (max.y - min.y) * (max.z - min.z);
	}
	
	@Override
	public final boolean insideFrustum(Frustum frustum) 
	{
		// p-vertex method	
		float a, b, c, d;
		float x, y, z;
		Plane plane;
		
		// The p-vertex is the corner farthest along the normal; if even it is at distance <= 0,
		// the whole box is behind that plane, and lying exactly on it counts as outside. Passing
		// all six planes returns true, also for boxes only partly inside.
		for (int i = 0; i < 6; i++) 
		{
			plane = frustum.getPlane(i);
			a = plane.getA();
			b = plane.getB();
			c = plane.getC();
			d = plane.getD();
			
			// use p-vertex for this plane:
			x = (a >= (float)0) ? max.x : min.x;
			y = (b >= (float)0) ? max.y : min.y;
			z = (c >= (float)0) ? max.z : min.z;
		
			if ((x * a + y * b + z * c + d) <= (float)0) 
				return false;
		
		}
		return true;
	}

	
	@Override
	public final IData interpolate(IData a, IData b, float percentage) 
	{
		return this.interpolate((Box)a, (Box)b, percentage);
	}
	
	public final Box interpolate(Box a, Box b, float percentage) 
	{
		min.interpolate(a.min, b.min, percentage);
		max.interpolate(a.max, b.max, percentage);
		return this;
	}
	
	@Override
	public final IVolume interpolate(IVolume a, IVolume b, float percentage) 
	{
		return this.interpolate((Box)a, (Box)b, percentage);
	}
	
	@Override
	public final Object interpolate(Object a, Object b, float percentage) 
	{
		return this.interpolate((Box)a, (Box)b, percentage);
	}
	
	// notes: Inside when this box lies within the given one, tested before the overlap.
	public final IntersectTest intersectTest(Box box) 
	{		
		// Containment is tested first because a contained box also overlaps; overlap uses closed
		// intervals, so boxes sharing only a face give Intersect.
		return ((min.x >= box.min.x && max.x <= box.max.x) &&
				(min.y >= box.min.y && max.y <= box.max.y) &&
				(min.z >= box.min.z && max.z <= box.max.z))
			   ? IntersectTest.Inside
			   : ((min.x <= box.max.x && max.x >= box.min.x) &&
				  (min.y <= box.max.y && max.y >= box.min.y) &&
				  (min.z <= box.max.z && max.z >= box.min.z))
			   	 ? IntersectTest.Intersect
			   	 : IntersectTest.Outside;
	}
	
	@Override
	public final IntersectTest intersectTest(Frustum frustum) 
	{	
		// p-vertex method	
		IntersectTest result = IntersectTest.Inside;
		
		float a, b, c, d;
		float x, y, z;
		Plane plane;
			
		for (int i = 0; i < 6; i++) 
		{
			plane = frustum.getPlane(i);
			a = plane.getA();
			b = plane.getB();
			c = plane.getC();
			d = plane.getD();
			
			x = (a >= (float)0) ? max.x : min.x;
			y = (b >= (float)0) ? max.y : min.y;
			z = (c >= (float)0) ? max.z : min.z;

			// Outside ends the test at once, but an earlier Intersect does not stop the loop,
			// since a later plane may still reject the box.
			if ((x * a + y * b + z * c + d) <= (float)0) 
			{
				result = IntersectTest.Outside;
				break;
			}
			else 
			{
				// check n-vertex
				x = (a >= (float)0) ? min.x : max.x;
				y = (b >= (float)0) ? min.y : max.y;
				z = (c >= (float)0) ? min.z : max.z;

				if ((x * a + y * b + z * c + d) < (float)0) 
				{
					// n-vertex behind the plane: the plane cuts the box
					result = IntersectTest.Intersect;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public final IntersectTest intersectTest(IVolume v) 
	{
		return this.intersectTest((Box)v);
	}
	
	// constrain a point within the box, if point is inside return unmodified
	// otherwise return closest position on box
	@Override
	public final Vec3 limitInVolume(Vec3 out, Vec3 point) 
	{
		// Copying first lets out and point be the same vector. Each axis is clamped alone, so (5,
		// -1, 0.5) in a box spanning 0 to 1 on each axis gives (1, 0, 0.5).
		out.set(point);
		
		float rMax = max.x;
		float rMin = min.x;
		
		float d = out.x;
		if (d > rMax)
			out.x = rMax;
		else if (d < rMin)
			out.x = rMin;
		
		rMax = max.y;
		rMin = min.y;
		
		d = out.y;
		if (d > rMax)
			out.y = rMax;
		else if (d < rMin)
			out.y = rMin;
		
		rMax = max.z;
		rMin = min.z;
		
		d = out.z;
		if (d > rMax)
			out.z = rMax;
		else if (d < rMin)
			out.z = rMin;
		
		return out;
	}
	
	@Override
	public final IValueCopy set(IValueCopy copy) 
	{
		return this.set((Box)copy);
	}
	
	public final Box set(Box box) 
	{
		// Copies components into the box's own vectors, so they stay unshared.
		this.min.set(box.min);
		this.max.set(box.max);
		return this;
	}
	
	// set this bounding box from center and size
	public final Box setCenterAndSize(Vec3 center, Vec3 size) 
	{
		this.max.addScale(center, size, 0.5f);
		
		this.min.addScale(center, size, -0.5f);
		
		return this;
	}
	
	public final void setMax(Vec3 max) 
	{
		this.max.set(max);
	}
	
	public final void setMin(Vec3 min) 
	{
		this.min.set(min);
	}
	
	public final Box subtract(Box volume1, Box volume2) 
	{
		this.min.subtract(volume1.min, volume2.min);
		this.max.subtract(volume1.max, volume2.max);
		return this;
	}
	
	@Override
	public final IVolume subtract(IVolume v1, IVolume v2) 
	{
		return this.subtract((Box)v1, (Box)v2);
	}
	
	@Override
	public final String toString() 
	{
		return "Box(" + min.x + ", " + min.y + ", " + min.z + "; " 
						  + max.x + ", " + max.y + ", " + max.z + ")";
	}
	
	@Override
	public final IVolume transform(IVolume source, Mat4x4 transform) 
	{
		//transform the volume
		return this.transform((Box)source, transform);
	}
	
	public final Box transform(Box source, Mat4x4 transform) 
	{
		Vec3 center = MemoryAllocator.allocVec3();
		Vec3 size = MemoryAllocator.allocVec3();
		Mat4x4 m = MemoryAllocator.allocMat();
		
		// Source is fully read into temporaries before this box is written, so source may be this
		// box.
		source.getCenter(center);
		source.getSize(size);
		size.multiply(0.5f);
		
		//translate to target position
		transform.multiply(center, center);
		
		//transform the size by abs scale
		m.set(transform);
		// Half-extents go through a copy of the matrix after abs3x3 rather than through the matrix
		// itself, so the box grows to cover rotated extents.
		m.abs3x3();
		m.transform(size, size);
		
		// The result spans center minus to center plus the transformed half-size.
		this.min.subtract(center, size);
		this.max.add(center, size);
		
		MemoryAllocator.free(center);
		MemoryAllocator.free(size);
		MemoryAllocator.free(m);
		
		return this;
	}
}

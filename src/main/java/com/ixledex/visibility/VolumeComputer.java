package com.ixledex.visibility;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

/**
 * Builds the volume of a given type around a set of points. Cylinders and capsules stand upright
 * along Y, as the volume classes define them.
 */
public final class VolumeComputer
{
	private VolumeComputer()
	{
	}

	/**
	 * Volume around all the points.
	 */
	public static IVolume compute(VolumeType type, Vec3Array points)
	{
		return compute(type, points, points.length);
	}

	/**
	 * Volume around the first count points.
	 */
	public static IVolume compute(VolumeType type, Vec3Array points, int count)
	{
		final Vec3 p = new Vec3();
		final Vec3 min = points.get(0, new Vec3());
		final Vec3 max = min.clone();
		for (int i = 1; i < count; i++)
		{
			points.get(i, p);
			min.min(min, p);
			max.max(max, p);
		}
		final Vec3 center = new Vec3().add(min, max).multiply(0.5f);
		if (type == VolumeType.BOX || type == VolumeType.DEFAULT)
		{
			return new Box(min, max);
		}

		// Largest distance from the center, in 3D for the sphere and across XZ for the others
		float radius = 0.0f;
		for (int i = 0; i < count; i++)
		{
			points.get(i, p).subtract(center);
			if (type != VolumeType.SPHERE)
			{
				p.y = 0.0f;
			}
			radius = MathFunc.max(radius, p.magnitude());
		}
		final float height = max.y - min.y;
		switch (type)
		{
			case SPHERE:
				return new Sphere(center, radius);
			case CYLINDER:
				return new Cylinder(new Vec3(center.x, min.y, center.z), radius, height);
			default:
				// The straight section spans all the points; the caps reach beyond it
				return new Capsule(new Vec3(center.x, min.y - radius, center.z), radius, height);
		}
	}
}

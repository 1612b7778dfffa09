/*
 * Computes a box and a sphere around the same three points with
 * VisibilityVolumes.computeSkinVolume and checks that both enclose them.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeType;

import org.junit.Test;

public class VisibilityVolumesTest
{
	@Test
	public void pointsGetTheVolumeOfTheAskedType()
	{
		final Vec3Array points = new Vec3Array(new float[] { -1, 0, 0, 3, 2, 0, 1, 1, 4 });
		final Box box = (Box) VisibilityVolumes.computeSkinVolume(VolumeType.BOX, points, null, 0);
		// The box takes per-axis extremes across all points: x runs from -1 to 3, y from 0 to 2
		// and z from 0 to 4, and z's maximum comes only from the third point.
		assertEquals(new Vec3(-1, 0, 0), box.getMin());
		assertEquals(new Vec3(3, 2, 4), box.getMax());

		final Sphere sphere = (Sphere) VisibilityVolumes.computeSkinVolume(VolumeType.SPHERE, points, null, 0);
		final Vec3 p = new Vec3();
		for (int i = 0; i < points.length; i++)
		{
			// get fills the reused p, and the 1e-5 margin absorbs float rounding for points that
			// lie on the surface.
			assertTrue(points.get(i, p).distance(sphere.getCenter()) <= sphere.getRadius() + 1e-5f);
		}
	}
}

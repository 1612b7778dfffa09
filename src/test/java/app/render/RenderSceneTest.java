/*
 * Sorts three lights with the scene's lightSorter, using distance values put straight into its
 * map, and checks the resulting order.
 */
package app.render;

import static org.junit.Assert.assertSame;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Vec4;

import org.junit.Test;

public class RenderSceneTest
{
	@Test
	public void lightsSortDirectionalFirstThenStrongestFirst()
	{
		final RenderScene scene = new RenderScene();
		final Light sun = new Light(), near = new Light(), far = new Light();
		near.setPositionOrDirection(new Vec4(0, 0, 1, 1));
		far.setPositionOrDirection(new Vec4(0, 0, 9, 1));
		scene.lightSorter.distances.put(sun, 0f);
		scene.lightSorter.distances.put(near, 0.9f);
		scene.lightSorter.distances.put(far, 0.1f);
		final Lights lights = new Lights();
		// The lights are added in the reverse of the expected order, so the assertions pass only
		// if sort reorders them; sun keeps its default position, while near and far get w = 1.
		lights.addLight(far);
		lights.addLight(near);
		lights.addLight(sun);
		lights.sort(scene.lightSorter);
		assertSame(sun, lights.getLight(0));
		assertSame(near, lights.getLight(1));
		assertSame(far, lights.getLight(2));
	}
}

package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.ReadersTest;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.android.AndroidGL;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRendererTest
{
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	private final IGL gl = new AndroidGL(30);
	private final Renderer renderer = IxleDex.get().getRenderer();

	/** Reads the cube asset, lets its surface shader load and starts the renderer on a context. */
	private Model startWithCube() throws Exception
	{
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream("src/main/assets/engine/cube.ase");
		final AssetManager assets = AssetManager.create();
		final Model model = IxleDex.get().read(assets, settings);
		assets.loadShaders(model);
		final long end = System.currentTimeMillis() + 5000;
		while (assets.isWorking() && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		renderer.start(new IGLApi()
		{
			public IGL getGL() { return gl; }
			public ISceneTarget getSceneTarget() { return null; }
		});
		gl.getGLc().getModelview().push();
		// The first frame picks the surface's shader, which is loaded before the next one
		renderer.render(model, new RenderOptions());
		assets.shaders.load(gl);
		return model;
	}

	private int batches(Model model, int renderMode)
	{
		final RenderOptions options = new RenderOptions();
		options.setRenderMode(renderMode);
		renderer.stats.reset();
		renderer.render(model, options);
		return renderer.stats.getNumBatches();
	}

	@Test
	public void modelIsDrawnInOneBatch() throws Exception
	{
		try
		{
			final Model model = startWithCube();
			assertEquals(1, batches(model, RenderOptions.Solid));
			assertEquals(36, renderer.stats.getNumIndices());
		}
		finally
		{
			renderer.end();
		}
	}

	@Test
	public void renderModeChoosesThePasses() throws Exception
	{
		try
		{
			final Model model = startWithCube();
			// The wired bounding volume comes on top of the solid draw; the transparent mode
			// draws once, blended
			assertEquals(2, batches(model, RenderOptions.Solid | RenderOptions.BVWired));
			assertEquals(1, batches(model, RenderOptions.Transparent));
			assertEquals(1, renderer.stats.getNumBatchesTransparent());
		}
		finally
		{
			renderer.end();
		}
	}

	@Test
	public void skeletonIsDrawnOnRequest() throws Exception
	{
		try
		{
			startWithCube();
			final Model walker = ReadersTest.read(dir.getRoot(), "walk.bvh", ReadersTest.BVH.getBytes(), true);
			assertEquals(0, batches(walker, RenderOptions.Solid));
			assertTrue(batches(walker, RenderOptions.Solid | RenderOptions.Bone | RenderOptions.Joints) > 0);
		}
		finally
		{
			renderer.end();
		}
	}
}

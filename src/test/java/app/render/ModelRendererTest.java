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
import com.ixledex.opengl.RecordingGL;
import com.ixledex.opengl.android.AndroidGL;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;

import android.opengl.GLES20;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelRendererTest
{
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	private final RecordingGL rec = new RecordingGL(30, 0);
	private final IGL gl = rec.gl;
	private final Renderer renderer = IxleDex.get().getRenderer();

	/** Reads the model, lets its surface shader load and starts the renderer on the context. */
	private Model start(final IGL gl, final ModelReaderSettings settings) throws Exception
	{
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

	private Model startWithCube() throws Exception
	{
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream("src/main/assets/engine/cube.ase");
		return start(gl, settings);
	}

	private ModelReaderSettings animated(String fileName, byte[] data) throws Exception
	{
		final File file = new File(dir.getRoot(), fileName);
		Files.write(file.toPath(), data);
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.getPath());
		settings.animated = true;
		return settings;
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
	public void transparentSurfaceIsDrawnBlendedWithoutDepthWrites() throws Exception
	{
		try
		{
			final Model model = startWithCube();
			model.getMaterial(0).getSurfaceDefault().setTransparency(0.5f);
			rec.take();
			assertEquals(1, batches(model, RenderOptions.Solid));
			assertEquals(1, renderer.transparentCount);
			final List<String> calls = rec.take();
			assertTrue(calls.toString(), calls.contains("glEnable(3042)") && calls.contains("glDepthMask(false)"));
		}
		finally
		{
			renderer.end();
		}
	}

	/** Buffer names, which Robolectric's GLES20 doesn't give and a device does. */
	@Implements(GLES20.class)
	public static class ShadowGLES20Buffers extends ShadowGLES20
	{
		private static int lastName;

		@Implementation
		protected static void glGenBuffers(int n, int[] buffers, int offset)
		{
			for (int i = 0; i < n; i++)
				buffers[offset + i] = ++lastName;
		}
	}

	@Test
	@Config(shadows = ShadowGLES20Buffers.class)
	public void skinnedAndMorphedModelsDrawUnderEs2AndEs3() throws Exception
	{
		for (int version : new int[] { 20, 30 })
		{
			// a triangle skinned to one joint, without a skinning shader, and a two-frame MD2
			final ModelReaderSettings skinned = animated("walk.md5mesh", ("MD5Version 10\nnumJoints 1\nnumMeshes 1\n"
				+ "joints {\n\t\"origin\"\t-1 ( 0 0 0 ) ( 0 0 0 )\n}\nmesh {\n\tshader \"skin\"\n\tnumverts 3\n"
				+ "\tvert 0 ( 0 0 ) 0 1\n\tvert 1 ( 1 0 ) 1 1\n\tvert 2 ( 0 1 ) 2 1\n\tnumtris 1\n\ttri 0 0 1 2\n\tnumweights 3\n"
				+ "\tweight 0 0 1.0 ( 0 0 0 )\n\tweight 1 0 1.0 ( 1 0 0 )\n\tweight 2 0 1.0 ( 0 1 0 )\n}\n").getBytes());
			skinned.animationStream = animated("walk.md5anim", ReadersTest.MD5ANIM.getBytes()).stream;
			final ModelReaderSettings morphed = animated("tri.md2", ReadersTest.md2());
			morphed.textureStream = new Stream(new File(dir.getRoot(), "tri.png").getPath());
			for (ModelReaderSettings settings : new ModelReaderSettings[] { skinned, morphed })
			{
				final Model model = start(new AndroidGL(version), settings);
				try
				{
					assertEquals(1, batches(model, RenderOptions.Solid));
					assertEquals(3, renderer.stats.getNumVertices());
				}
				finally
				{
					renderer.end();
				}
			}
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

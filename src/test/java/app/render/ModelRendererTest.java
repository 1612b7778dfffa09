package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import com.ixledex.IxleDex;
import com.ixledex.gamekit.Game;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.io.Stream;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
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
import com.ixledex.scene.Scene;
import com.ixledex.scene.target.android.SceneTarget_android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLES20;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
			assertEquals(1, renderer.stats.getNumBatchesTransparent());
			// the last blend and depth-mask calls before the draw
			final List<String> calls = rec.take();
			final List<String> before = calls.subList(0, calls.indexOf(calls.stream().filter(c -> c.startsWith("glDrawElements")).findFirst().get()));
			assertTrue(calls.toString(), before.lastIndexOf("glEnable(3042)") > before.lastIndexOf("glDisable(3042)")
				&& before.lastIndexOf("glDepthMask(false)") > before.lastIndexOf("glDepthMask(true)"));
		}
		finally
		{
			renderer.end();
		}
	}

	/** A triangle skinned to one joint, without a skinning shader; the morphed model is a two-frame MD2. */
	private static final String MD5MESH = "MD5Version 10\nnumJoints 1\nnumMeshes 1\n"
		+ "joints {\n\t\"origin\"\t-1 ( 0 0 0 ) ( 0 0 0 )\n}\nmesh {\n\tshader \"skin\"\n\tnumverts 3\n"
		+ "\tvert 0 ( 0 0 ) 0 1\n\tvert 1 ( 1 0 ) 1 1\n\tvert 2 ( 0 1 ) 2 1\n\tnumtris 1\n\ttri 0 0 1 2\n\tnumweights 3\n"
		+ "\tweight 0 0 1.0 ( 0 0 0 )\n\tweight 1 0 1.0 ( 1 0 0 )\n\tweight 2 0 1.0 ( 0 1 0 )\n}\n";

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
			final ModelReaderSettings skinned = animated("walk.md5mesh", MD5MESH.getBytes());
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

	/**
	 * The GL thread's part of the engine's start on Robolectric's GLES, which gives no buffer names:
	 * the vertices are drawn from client memory.
	 */
	@Test
	public void skinnedAndMorphedModelsInAGameScreenDrawOnEveryFrame() throws Exception
	{
		final ModelReaderSettings[] settings = { animated("walk.md5mesh", MD5MESH.getBytes()), animated("tri.md2", ReadersTest.md2()) };
		settings[1].textureStream = new Stream(new File(dir.getRoot(), "tri.png").getPath());
		final ModelInstance[] instances = { new ModelInstance(), new ModelInstance() };
		final ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x30000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
			.setDeviceConfigurationInfo(info);
		final SceneTarget_android target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		final Scene scene = new Scene(target);
		final Game game = new Game(scene, null);
		game.setScreen(new GameScreen("animated", s -> {
			for (int i = 0; i < 2; i++)
			{
				instances[i].instanciate(((GameScreen) s).getAssets().loadModelAsync(settings[i]));
				final GameObject object = new GameObject();
				object.addComponent(new ModelComponent(instances[i]));
				((GameScreen) s).add(object);
			}
			final GameObject camera = new GameObject();
			final Transform transform = new Transform();
			transform.setPosition(new Vec3(0f, 0f, 40f));
			camera.setTransform(transform);
			camera.addComponent(new CameraComponent());
			((GameScreen) s).add(camera);
		}));
		target.init(scene, null, null);
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 640, 480);
		final long end = System.currentTimeMillis() + 5000;
		do
		{
			Thread.sleep(10);
			renderer.stats.reset();
			target.onDrawFrame(null);
		}
		while (renderer.stats.getNumBatches() < 2 && System.currentTimeMillis() < end);
		for (int frame = 0; frame < 3; frame++)
		{
			assertEquals(2, renderer.stats.getNumBatches());
			assertEquals(6, renderer.stats.getNumVertices());
			// the skin in its bind pose, the morph between its frames: (0, 10, 0) and (0, 15, 0)
			final float[][] positions = new float[2][9];
			final GeometryData[] geometries = new GeometryData[2];
			for (int i = 0; i < 2; i++)
			{
				geometries[i] = instances[i].getInternalModelIfLoaded().getMeshes().get(0).getGeometries().get(0);
				final VertexBuffer buffer = geometries[i].rendererData.attribBuffer;
				buffer.floatViewFrom(buffer.positionLocation).get(positions[i]);
			}
			assertArrayEquals(new float[] { 0, 0, 0, 0, 1, 0, 1, 0, 0 }, positions[0], 1e-6f);
			assertEquals(10 + 5 * geometries[1].getVertexDataRange().getT(), positions[1][4], 1e-4f);
			Thread.sleep(10);
			renderer.stats.reset();
			target.onDrawFrame(null);
		}
		// each frame ended the renderer, which the next screen starts again
		game.setScreen(new GameScreen("next", s -> {}));
		target.onDrawFrame(null);
		assertEquals(null, renderer.getCurrentContext());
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

package app.render;

import static org.junit.Assert.assertEquals;

import com.ixledex.IxleDex;
import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.android.AndroidGL;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRendererTest
{
	@Test
	public void modelIsDrawnInOneBatch() throws Exception
	{
		final IGL gl = new AndroidGL(30);
		final IGLApi api = new IGLApi()
		{
			public IGL getGL() { return gl; }
			public ISceneTarget getSceneTarget() { return null; }
		};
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
		final Renderer renderer = IxleDex.get().getRenderer();
		renderer.start(api);
		gl.getGLc().getModelview().push();
		// The first frame picks the surface's shader, which is loaded before the next one
		renderer.render(model, new RenderOptions());
		assets.shaders.load(gl);
		renderer.stats.reset();
		renderer.render(model, new RenderOptions());
		renderer.end();
		assertEquals(1, renderer.stats.getNumBatches());
		assertEquals(36, renderer.stats.getNumIndices());
	}
}

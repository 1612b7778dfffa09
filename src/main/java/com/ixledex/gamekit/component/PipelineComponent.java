package com.ixledex.gamekit.component;

import app.render.CameraViewable;
import app.render.IdentityViewable;
import app.render.PipelineGeometryRenderable;
import app.render.UiRenderable;
import app.render.ViewportRenderable;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.light.ILightModel;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.util.Array;

/**
 * Draws the screen through a {@link Pipeline}. Its stages name these parts: the views "camera"
 * (the screen's camera) and "identity", the GL drawings "viewport" (the scene view's viewport) and
 * "ui" (the camera's UI layer), and the geometry "scene" (the render queue, drawn by the delegate).
 */
public class PipelineComponent extends Component {
	/**
	 * What the pipeline draws of the screen's scene.
	 */
	public interface PipelineDelegate {
		Array getSceneBoundable();
		
		Lights getSceneLights();
		
		void renderScene(Renderer renderer, String surfaceId);
	}
	
	public final Color4 clearColor = new Color4(0f, 0f, 0f, 1f);
	/**
	 * Set by each {@link #render(IGLApi, SceneView, PipelineDelegate)}.
	 */
	public PipelineDelegate pipelineDelegate;
	
	protected final Pipeline pipeline;
	protected final DelegatePipelineRenderable renderable = new DelegatePipelineRenderable();
	private final ILightModel lightModel;
	/**
	 * The material surface the scene is drawn with; null draws the models' own materials.
	 */
	private final String surface;
	private boolean registered;
	
	public PipelineComponent(Pipeline pipeline, ILightModel lightModel, String surface) {
		this.pipeline = pipeline;
		this.lightModel = lightModel;
		this.surface = surface;
		pipeline.setRenderable(renderable);
	}
	
	public static String surfaceOf(PipelineComponent component) {
		return component.surface;
	}
	
	public void destroy(IGL gl) {
		pipeline.destroy(gl);
	}
	
	public final ILightModel getLightModel() {
		return lightModel;
	}
	
	/**
	 * The parts are registered on the first call, for the screen of the game object.
	 */
	public void render(IGLApi api, SceneView sceneView, PipelineDelegate delegate) {
		pipelineDelegate = delegate;
		if(!registered) {
			final GameScreen screen = getGameObject().getGameScreen();
			register(screen);
			pipeline.init(screen.getAssets());
			registered = true;
		}
		pipeline.render(api, sceneView);
	}
	
	/**
	 * Registers the parts that the stages name.
	 */
	protected void register(GameScreen screen) {
		renderable.addViewable("camera", new CameraViewable(screen));
		renderable.addViewable("identity", new IdentityViewable());
		renderable.addRenderable("viewport", new ViewportRenderable());
		renderable.addRenderable("ui", new UiRenderable(screen));
		renderable.addRenderable("scene", new PipelineGeometryRenderable(this));
	}
}

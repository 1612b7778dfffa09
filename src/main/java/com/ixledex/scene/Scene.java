/*
 * Scene connects a scene target to a SceneView and a GenericInput. init binds the rendering
 * context and registers the input as a listener; each render call publishes the GL API
 * thread-locally, runs a pending reshape once after init, polls input, updates the timer and draws
 * the view. The target is re-read from the API on init, render and reshape, so the constructor may
 * receive null.
 */
package com.ixledex.scene;

import com.ixledex.IxleDex;
import com.ixledex.camera.Viewport;
import com.ixledex.io.input.GenericInput;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.TimerSystem;

public class Scene implements IScene
{
	/**
	 * Set for the duration of render and cleared in its finally block, so current() returns null
	 * on this thread outside a frame.
	 */
	private static final ThreadLocal<IGLApi>	currentApi	= new ThreadLocal<IGLApi>();
	
	
	private ISceneTarget	sceneTarget;
	
	private final SceneView	sceneView;
	private final GenericInput input;
	
	private boolean	initialized;
	
	
	public Scene(ISceneTarget sceneTarget)
	{
		this.sceneTarget = sceneTarget;
		this.sceneView = new SceneView();
		
		this.input = new GenericInput();
	}
	public Scene()
	{
		this(null);
	}
	
	
	/**
	 * Returns the gl api of the scene currently rendering on this thread, or null.
	 */
	@Deprecated
	public static final IGLApi current()
	{
		return currentApi.get();
	}
	
	public final IInput getInput()
	{
		return this.input;
	}
	public final ISceneTarget getSceneTarget()
	{
		return this.sceneTarget;
	}
	public final SceneView getSceneView()
	{
		return this.sceneView;
	}
	/**
	 * Throws NullPointerException while no scene target is set, as with the no-argument
	 * constructor before init or render.
	 */
	public final TimerSystem getTimer()
	{
		return this.sceneTarget.getRenderLoop().getTimer();
	}
	
	@Override
	public void init(IGLApi api)
	{
		IGL gl = api.getGL();
		this.sceneTarget = api.getSceneTarget();
		IxleDex engine = IxleDex.get();
		Renderer renderer = engine.getRenderer();
		// Switches the shared renderer's context only when the engine allows multiple contexts and
		// this GL is not already the current one.
		if(engine.isMultipleRenderingContext() && !renderer.isRenderingContext(gl))
		{
			renderer.setRenderingContext(gl);
		}
		
		// register input listeners
		try
		{
			IComponent component = api.getSceneTarget().getComponent();
			
			component.addKeyListener(this.input);
			component.addMouseListener(this.input);
			component.addMouseMotionListener(this.input);
			component.addFocusListener(this.input);
		}
		catch (UnsupportedOperationException unsup)
		{
			/* ignore */
		}
		this.initialized = true;
	}
	
	@Override
	public void onContextLost(IGLApi api)
	{
		Log.println("OpenGL context lost");
	}
	
	@Override
	public final void render(IGLApi api)
	{
		try
		{
			// store current gl api
			currentApi.set(api);
			this.sceneTarget = api.getSceneTarget();
			
			// first frame after init
			if (this.initialized)
			{
				this.initialized = false;
				
				// do reshape with current parameters
				reshape(api, this.sceneView.getViewport());
			}
			
			// poll input
			this.input.readInput();
			
			// update timer
			getTimer().update();
			
			// render scene view
			this.sceneView.render(api);
		}
		finally
		{
			// reset gl api
			currentApi.set(null);
		}
	}
	
	@Override
	public void reshape(IGLApi api, Viewport viewport)
	{
		this.sceneTarget = api.getSceneTarget();
		int x = viewport.x;
		int y = viewport.y;
		int width = viewport.width;
		// Height is clamped to at least 1, so a 640x0 viewport becomes 640x1.
		int height = MathFunc.max(viewport.height, 1);
		this.sceneView.getViewport().set(x, y, width, height);
		
		Log.println(this.sceneView.getViewport().toString());
	}
}

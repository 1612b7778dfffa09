package com.ixledex.gamekit;

import app.render.NameFilter;
import app.render.RenderScene;
import app.render.ScenePipelineDelegate;
import com.ixledex.camera.View;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.DefaultPipelineComponent;
import com.ixledex.gamekit.component.PipelineComponent;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.io.input.IInput;
import com.ixledex.io.log.Log;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightModel;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.LightModel;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.IStepListener;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.util.IVisitor;
import com.ixledex.util.Trees;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * A screen has a name and can be loaded before it can be played on the runtime screen.
 * Note that in the game, the scene graph can grow. For this {@link #add(GameObject) add} can be used.
 * <p>
 * Use {@link #reload} to cause the reloading of the scene.
 */
public final class GameScreen {
	/**
	 * Counted up by the step listener during physics.update and reset before each call; transforms
	 * are copied back from physics only when this is above zero.
	 */
	private int stepCount;
	private Game game;
	private GameObject sceneGraph;
	private PipelineComponent pipeline;
	private UiComponent uiComponent;
	private AssetManager assets;
	private PhysicWorld physic;
	private boolean debugRenderPhysic;
	private GameObject cameraObject;
	private AssetManager uiAssets;
	private boolean loaded;
	private boolean reloadRequested;
	
	/**
	 * Visitors are built once and reused every frame; their input and delta fields are set right
	 * before each traversal.
	 */
	private final IStepListener stepListener = new StepDispatcher();
	private final PhysicTransformVisitor physicTransformVisitor = new PhysicTransformVisitor();
	private final InputVisitor inputVisitor = new InputVisitor();
	private final UpdateVisitor updateVisitor = new UpdateVisitor();
	private final UpdateEndVisitor updateEndVisitor = new UpdateEndVisitor();
	private final CollisionDebugVisitor debugVisitor = new CollisionDebugVisitor();
	private final View cameraView = new View();
	private final PipelineComponent.PipelineDelegate pipelineDelegate = new ScenePipelineDelegate(this);
	
	private final String name;
	private final ILoader loader;

	private RenderScene renderQueue;

	/**
	 * Objects registered through add; destroyTree takes them out again.
	 */
	private final Array objects;
	/**
	 * Objects queued by remove, destroyed in the next update that has a nonzero delta.
	 */
	private final Array pendingRemovals;
	/**
	 * Run in insertion order; runDelayedTasks drains the list.
	 */
	private final Array delayedTasks;
	
	/**
	 * Create a new instance of GameScreen.
	 * @param name the name of the screen
	 * @param loader the loader implementation which is used by {@link #load(Game) load}
	 */
	public GameScreen(String name, ILoader loader) {
		this.name = name;
		this.loader = loader;
		createSceneGraph();
		this.renderQueue = new RenderScene();
		this.objects = new Array();
		this.pendingRemovals = new Array();
		this.delayedTasks = new Array();
	}

	public static GameObject sceneGraphOf(GameScreen screen) {
		return screen.sceneGraph;
	}
	
	public static CollisionDebugVisitor debugVisitorOf(GameScreen screen) {
		return screen.debugVisitor;
	}
	
	public static PhysicWorld physicOf(GameScreen screen) {
		return screen.physic;
	}
	
	public static RenderScene renderQueueOf(GameScreen screen) {
		return screen.renderQueue;
	}
	
	/**
	 * Create a new instance of {@link #sceneGraph}
	 */
	private void createSceneGraph() {
		sceneGraph = new GameObject();
		sceneGraph.setName("Scene Graph");
	}
	
	/**
	 * Every object listed by Trees.listUp is dropped from objects and destroyed at once, not
	 * deferred.
	 */
	private final void destroyTree(GameObject object) {
		for(GameObject tmp : (Iterable<GameObject>) Trees.listUp(object)) {
			objects.remove(tmp);
			tmp.destroyNow();
		}
	}
	
	public static boolean isDebugRenderPhysicOf(GameScreen screen) {
		return screen.debugRenderPhysic;
	}
	
	/**
	 * Called after every load and on every loaded update, so init runs repeatedly on the same
	 * objects. The first RuntimeException is wrapped with the failing object and stops the loop.
	 */
	private final void initObjects() {
		for(GameObject object : (Iterable<GameObject>) Trees.list(sceneGraph, true)) {
			try {
				object.init(this);
			} catch(RuntimeException e) {
				throw new GameObjectException(e, object);
			}
		}
	}
	
	private final void startObjects() {
		for(GameObject object : (Iterable<GameObject>) Trees.list(sceneGraph, false)) {
			try {
				object.start();
			} catch(RuntimeException e) {
				throw new GameObjectException(e, object);
			}
		}
	}
	
	/**
	 * Delayed tasks run before teardown so they still see the old scene, and again after so tasks
	 * queued during destruction do not carry over into the next load.
	 */
	private final void clearScene() {
		runDelayedTasks();
		
		loaded = false;
		
		destroyTree(sceneGraph);
		objects.clear();
		
		createSceneGraph();
		
		renderQueue.clear();
		
		cameraObject = null;
		uiComponent = null;
		
		// Destroyed and nulled so getPhysic creates a fresh world for the next load.
		if(physic != null) {
			physic.destroy();
			physic = null;
		}
		
		runDelayedTasks();
	}
	
	/**
	 * Emptiness is checked again after each task, so tasks queued by a running task also run in
	 * this call. A task that always queues another never lets this return.
	 */
	private final void runDelayedTasks() {
		while(!delayedTasks.isEmpty()) {
			Runnable runnable = (Runnable) delayedTasks.remove(0);
			runnable.run();
		}
	}
	
	/**
	 * Add a new game-object.
	 * 
	 * @param object
	 */
	public final void add(GameObject object) {
		// The object is attached to the root only; init and start reach it on the next loaded
		// update.
		objects.add(object);
		sceneGraph.addChild(object);
	}
	
	public final void delay(Runnable runnable) {
		delayedTasks.add(runnable);
	}
	
	/**
	 * Any Throwable from the loader, init or start is logged and the scene is cleared, leaving
	 * loaded false. Update handles reload only while loaded, so after a failed load only load can
	 * retry.
	 */
	protected final void doReload() {
		clearScene();
		// The old scene's pipeline went with it; the next update installs the new one.
		pipeline = null;
		
		try {
			loader.load(this);
			
			initObjects();
			startObjects();
			
			runDelayedTasks();
			
			loaded = true;
		} catch(Throwable t) {
			log(null, t);
			clearScene();
		}
	}
	
	/**
	 * Find a game-object by its name.
	 * @param name
	 * @return the matching game object
	 */
	public final GameObject find(String name) {
		return (GameObject) Trees.find(sceneGraph, new NameFilter(name));
	}
	
	/**
	 * Return the asset manager of this screen. It is created on first use.
	 * @return the asset manager.
	 */
	public final AssetManager getAssets() {
		if(assets == null) {
			assets = AssetManager.create();
		}
		return assets;
	}
	
	public final View getCameraView() {
		return cameraView;
	}
	
	/**
	 * Return the affiliated game.
	 * @return the game or null if the screen was never loaded.
	 */
	public final Game getGame() {
		return game;
	}
	
	/**
	 * Return the name of the screen.
	 * @return the name of the screen.
	 */
	public final String getName() {
		return name;
	}
	
	public final PhysicWorld getPhysic() {
		// Created on first use; update steps physics only when a world exists.
		if(physic == null) {
			physic = new PhysicWorld();
		}
		return physic;
	}

	/**
	 * Return the root object of the whole scene.
	 * @return the scene graph.
	 */
	public final GameObject getSceneGraph() {
		return sceneGraph;
	}

	/**
	 * Return the user-interface asset manager of this screen. It is created on first use.
	 * @return the user-interface asset manager.
	 */
	public final AssetManager getUiAssets() {
		if(uiAssets == null) {
			uiAssets = UI.createAssets();
		}
		return uiAssets;
	}

	public final UiComponent getUiComponent() {
		return uiComponent;
	}

	/**
	 * Return the debug draw physic flag.
	 * @return If the screen should draw physic debug information.
	 * @see #setDebugRenderPhysic(boolean)
	 */
	public final boolean isDebugRenderPhysic() {
		return debugRenderPhysic;
	}
	
	/**
	 * Return the current state of the screen.
	 * @return true if the screen is loaded.
	 */
	public final boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Return whether the render packets are sorted.
	 * @return true if the screen sorts render packets.
	 */
	public final boolean isRendererSortPackets() {
		return renderQueue.enabled;
	}
	
	/**
	 * Does nothing while loaded. game must be set here before log or registerUi are used.
	 */
	protected final void load(Game game) {
		if(!isLoaded()) {
			this.game = game;
			doReload();
		}
	}
	
	/**
	 * Pass an exception to the game sandbox, or print it if there is no sandbox.
	 * @param object optional game object which has thrown the exception 
	 * @param exception a throwable instance.
	 */
	public final void log(GameObject object, Throwable exception) {
		IGameSandbox sandbox = game.getSandbox();
		
		if(sandbox != null) {
			sandbox.onException(object == null ? exception : new GameObjectException(exception, object));
		} else {
			Log.printStack(exception);
		}
	}
	
	public final void registerUi(UI ui) {
		ui.registerListeners(game.getSceneTarget().getComponent());
	}
	
	/**
	 * Request a reload at the start of the next update call. Exceptions thrown by the loader
	 * are logged.
	 * @see #load(Game)
	 */
	public final void reload() {
		reloadRequested = true;
	}
	
	/**
	 * Hidden and deactivated at once so every visitor skips the subtree from now on. Destruction
	 * waits until after the update visitors of a frame with nonzero delta.
	 */
	public final void remove(GameObject object) {
		object.setNodeVisible(false);
		object.setNodeActive(false);
		pendingRemovals.add(object);
	}
	
	protected final void render(IGLApi api) {
		// Nothing is drawn while a reload is pending. Pending texture and shader uploads are
		// finished here, where a GL instance is available.
		if(isLoaded() && pipeline != null && !reloadRequested) {
			IGL gl = api.getGL();
			AssetManager assets = this.assets;
			if(assets != null) {
				if(assets.textures.hasPendingLoading()) {
					assets.textures.load(gl);
				}
				if(assets.shaders.hasPendingLoading()) {
					assets.shaders.load(gl);
				}
			}
			AssetManager uiAssets = this.uiAssets;
			if(uiAssets != null) {
				if(uiAssets.textures.hasPendingLoading()) {
					uiAssets.textures.load(gl);
				}
			}
			
			Color4 clearColor = pipeline.clearColor;
			gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
			
			pipeline.render(api, game.getSceneView(), pipelineDelegate);
		}
	}
	
	public final void setDebugRenderPhysic(boolean debugRenderPhysic) {
		this.debugRenderPhysic = debugRenderPhysic;
	}
	
	/**
	 * Enable or disable the sorting of render packets.
	 * 
	 * @param enabled
	 */
	public final void setRendererSortPackets(boolean enabled) {
		this.renderQueue.enabled = enabled;
	}
	
	/**
	 * The scene is cleared first. The pipeline is nulled so the next update installs a new one.
	 */
	protected final void unload(IGL gl) {
		clearScene();
		
		if(pipeline != null) {
			pipeline.destroy(gl);
			pipeline = null;
		}
		
		AssetManager assets = this.assets;
		if(assets != null) {
			assets.destroy(gl);
			assets.destroy(gl, true);
		}
		AssetManager uiAssets = this.uiAssets;
		if(uiAssets != null) {
			uiAssets.destroy(gl);
			uiAssets.destroy(gl, true);
		}
	}
	
	protected final void update(long deltaTime, IInput input) {
		// A pending reload is handled first, so the rest of the frame works on the new scene.
		if(isLoaded() && reloadRequested) {
			reloadRequested = false;
			doReload();
		}
		
		if(isLoaded()) {
			initObjects();
			startObjects();
			
			runDelayedTasks();
			
			GameObject sceneGraph = this.sceneGraph;
			
			// Found again each frame; InputVisitor keeps the last visible, active, ready object
			// that has a camera.
			cameraObject = null;
			
			// With zero delta, input, camera and UI still run. Physics, update visitors, removals,
			// synchronize and the render queue rebuild are skipped, and the previous queue is
			// kept.
			boolean hasTime = deltaTime != 0L;
			
			if(hasTime && physic != null) {
				stepCount = 0;
				
				physic.setStepListener(stepListener);
				physic.update(deltaTime);
				if(stepCount > 0) {
					Trees.visitIgnoreRoot(sceneGraph, physicTransformVisitor);
				}
			}
			inputVisitor.input = input;
			Trees.visitIgnoreRoot(sceneGraph, inputVisitor);
			
			if(hasTime) {
				updateVisitor.delta = deltaTime;
				Trees.visitIgnoreRoot(sceneGraph, updateVisitor);
				updateEndVisitor.delta = deltaTime;
				Trees.visitIgnoreRoot(sceneGraph, updateEndVisitor);
				
				// Removals queued during this frame's updates are destroyed before synchronize and
				// the render queue rebuild, so they never reach the queue.
				for(int i = 0;i < pendingRemovals.size();i++) {
					GameObject tmp = (GameObject) pendingRemovals.get(i);
					destroyTree(tmp);
				}
				pendingRemovals.clear();
				
				// Refreshes world transforms and active/visible state for the whole tree in one
				// pass.
				this.sceneGraph.synchronize();
			}

			SceneView sceneView = game.getSceneView();
			boolean useCamera = game.isSandboxUseCamera();

			GameObject cameraObject = this.cameraObject;
			// Reset every frame; set only when the camera object has a UI layer.
			uiComponent = null;
			if(cameraObject != null) {
				CameraComponent cameraComponent = cameraObject.camera;
				if(cameraComponent != null) {
					// The camera's world transform becomes a look-at matrix in the modelview. The
					// allocated transform must be freed.
					if(useCamera) {
						Transform transform =MemoryAllocator.allocTransform(); 
						Mat4x4 modelviewMatrix = sceneView.getModelview().getMatrix();
						cameraObject.getWorldTransform(transform);
						transform.getLookAtMatrix(modelviewMatrix);
						MemoryAllocator.free(transform);
					}
					UiComponent uiLayer = cameraComponent.uiLayer;
					if(uiLayer != null) {
						uiLayer.update(game.getSceneTarget(), sceneView, deltaTime);
						uiComponent = uiLayer;
					}
				}
			}
			
			getCameraView().set(sceneView.getView());
			
			// A pipeline found by InputVisitor wins. Otherwise a default one is attached to the
			// root, and it is kept until unload or reload.
			if(pipeline == null) {
				pipeline = new DefaultPipelineComponent();
				sceneGraph.addComponent(pipeline);
			}
			
			// Create render queue
			if(hasTime == true) {
				final RenderScene renderQueue = this.renderQueue;
				final GameObject group = this.sceneGraph;
				final PipelineComponent pipeline = this.pipeline;
				
				renderQueue.view = sceneView.getView();
				// The frustum must match the new view before the culling visitor runs.
				renderQueue.visibility.getFrustum().update(renderQueue.view);
				renderQueue.clear();
	
				Trees.visitIgnoreRoot(group, renderQueue.visitor);
				
				if(renderQueue.enabled) {
					// Source and destination are the same array, so the sort is in place.
					renderQueue.visibility.sort(renderQueue.entries, renderQueue.entries, true);
				}
				
				final ILightModel lightModel = pipeline.getLightModel();
				if(lightModel != null) {
					// Only LightModel instances go to the render options. Any ILightModel still
					// supplies intensities and the light limit.
					if(lightModel instanceof LightModel) {
						renderQueue.renderOptions.setLightModel((LightModel) lightModel);
					}
					
					for(int i = 0;i < renderQueue.entries.size();i++) {
						RenderScene.RenderEntry entry = (RenderScene.RenderEntry) renderQueue.entries.get(i);
						IVolume volume = entry.getVolume(VolumeOptions.oriented(VolumeType.DEFAULT));
						// The volume is placed by the entry's world matrix. An entry with a null
						// volume gets no light query and keeps its light list unchanged.
						volume = OrientedVolume.of(volume, entry.worldMatrix);
						
						if(volume != null) {
							renderQueue.lights.getLightsInVolume(entry.lights, volume);
							
							// Sort by light intensity and limit the number of allowed lights per object.
							RenderScene.LightSorter sorter = renderQueue.lightSorter;
							
							{
								// Intensities depend on the entry's volume, so the table is
								// rebuilt per entry for every scene light. The cost is entries
								// times lights per frame.
								final Lights lights = renderQueue.lights; 
								sorter.distances.clear();
								for(int j = 0;j < lights.getNumLights();j++) {
									final ILight light = lights.getLight(j);
									sorter.distances.put(light, lightModel.getLightIntensityAt(light, volume));
								}
							}

							{
								sorter = renderQueue.lightSorter;
								final Lights lights = entry.lights; 
								// Orders the entry's lights by the intensities above, then keeps
								// at most getMaxNumLights of them.
								lights.sort(sorter);
								lights.limitTo(lightModel.getMaxNumLights());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Passes the input to the ready game objects and records the camera object and the pipeline.
	 */		
	final class InputVisitor implements IVisitor {
		private GameScreen screen;
		IInput input;
		

		public InputVisitor() {
			this.screen = GameScreen.this;
		}
		
		/**
		 * Hidden or inactive objects return false. Both states already include the parents, so
		 * every descendant is hidden or inactive as well. Objects not yet ready still return true.
		 */
		@Override
		public final boolean visit(Object object) {
			GameObject gameObject = (GameObject) object;
			
			boolean visit = gameObject.isVisible() && gameObject.isActive();
			if(visit) {
				if(gameObject.isReady()) {
					gameObject.processInputs(input);
					
					if(gameObject.camera != null) {
						screen.cameraObject = gameObject;
					}
					if(screen.pipeline == null) {
						screen.pipeline = (PipelineComponent) gameObject.getComponent(PipelineComponent.class);
					}
				}
			}
			
			return visit;
		}
	}
	
	public static final class CollisionDebugVisitor implements IVisitor {
		public Renderer renderer;
		public RenderState renderState;
		private PhysicRenderer physicRenderer;
		
		CollisionDebugVisitor() {
			this.renderState = new RenderState();
			this.physicRenderer = new PhysicRenderer(false, null);
		}
		
		/**
		 * Checks visibility only, so visible but inactive objects are drawn too. renderer must be
		 * assigned before a traversal.
		 */
		@Override
		public final boolean visit(Object object) {
			GameObject gameObject = (GameObject) object;
			
			boolean visit = gameObject.isVisible();
			
			if(visit &&  gameObject.collision != null) {
				CollisionObject collisionObject = gameObject.collision.getCollisionObject();
				if(collisionObject != null) {
					physicRenderer.drawCollisionObjectDebug(renderer, collisionObject, renderState, true, 1f, null, true);
				}
			}
			
			return visit;
		}		
	}
	
	/**
	 * {@link com.ixledex.physics.IStepListener} implementation of the game-screen.
	 * This listener dispatches the physic steps and sensor updates to the game objects.
	 */
	final class StepDispatcher implements IStepListener {
		private final PhysicSensorVisitor postStepVisitor;
		private final UpdateStepVisitor preStepVisitor;

		private GameScreen owner;
		
		public StepDispatcher() {
			this.owner = GameScreen.this;
			this.preStepVisitor = new UpdateStepVisitor();
			this.postStepVisitor = new PhysicSensorVisitor();
		}
		
		/**
		 * Runs after each physics step: sensors first, and transforms are copied only once the
		 * whole update has finished.
		 */
		@Override
		public final void onPostStep() {
			Trees.visitIgnoreRoot(GameScreen.sceneGraphOf(owner), postStepVisitor);
		}

		/**
		 * Runs before each physics step; one frame can call it several times or not at all.
		 */
		@Override
		public final void onPreStep(long deltaTime) {
			owner.stepCount++;
			
			preStepVisitor.delta = deltaTime;
			Trees.visitIgnoreRoot(GameScreen.sceneGraphOf(owner), preStepVisitor);
		}
	}
	
	/**
	 * Updates the physic sensor state of the game objects.
	 */
	static final class PhysicSensorVisitor implements IVisitor {
		
		@Override
		public final boolean visit(Object object) {
			GameObject gameObject = (GameObject) object;
			
			boolean visit = gameObject.isVisible() && gameObject.isActive();
			
			if(visit) {
				if(gameObject.isReady()) {
					gameObject.updatePhysicSensor();
				}
			}
			
			return visit;
		}
	}
	
	/**
	 * Updates the transform of the game objects from their physic state.
	 */
	static final class PhysicTransformVisitor implements IVisitor {
		
		@Override
		public final boolean visit(Object object) {
			GameObject gameObject = (GameObject) object;
			
			boolean visit = gameObject.isVisible() && gameObject.isActive();
			
			if(visit) {
				if(gameObject.isReady()) {
					gameObject.updatePhysicTransform();
				}
			}
			
			return visit;
		}
	}
	
	static final class UpdateStepVisitor implements IVisitor {
		long delta;				
		
		@Override
		public final boolean visit(Object object) {
			GameObject gameObject = (GameObject) object;
			
			boolean visit = gameObject.isVisible() && gameObject.isActive();
			
			if(visit) {
				if(gameObject.isReady()) {
					gameObject.updateStep(delta);
				}
			}
			
			return visit;
		}
	}
	
	static final class UpdateEndVisitor implements IVisitor {
		long delta;				
		
		@Override
		public final boolean visit(Object object) {
			GameObject gameObject = (GameObject) object;
			
			boolean visit = gameObject.isVisible() && gameObject.isActive();
			
			if(visit) {
				if(gameObject.isReady()) {
					gameObject.updateEnd(delta);
				}
			}
			
			return visit;
		}
	}

	static final class UpdateVisitor implements IVisitor {
		long delta;
		
		@Override
		public final boolean visit(Object object) {
			GameObject gameObject = (GameObject) object;
			
			boolean visit = gameObject.isVisible() && gameObject.isActive();
			
			if(visit) {
				if(gameObject.isReady()) {
					gameObject.update(delta);
				}
			}
			
			return visit;
		}
	}
}

package com.ixledex.app;

import android.app.Activity;
import android.os.Bundle;

import com.ixledex.gamekit.Game;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.ILoader;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.LightComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.io.IStreamCallback;
import com.ixledex.io.Stream;
import com.ixledex.math.Color3;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.scene.Scene;
import com.ixledex.scene.target.android.SceneTarget_android;

import java.io.IOException;

/**
 * The engine's start: a game whose one screen shows the model asset {@link #MODEL} seen by a
 * camera and lit by a white directional light, drawn on a GL surface that fills the activity.
 */
public class EngineActivity extends Activity
{
	public static final String MODEL = "engine/cube.ase";
	
	private SceneTarget_android target;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		target = new SceneTarget_android(this);
		final Scene scene = new Scene(target);
		new Game(scene, null).setScreen(new GameScreen("model", new ModelLoader()));
		target.init(scene, null, null);
		setContentView(target.getGLSurface());
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		target.getGLSurface().onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		target.getGLSurface().onResume();
	}
	
	/**
	 * Opens a stream's path among the application's assets; a path that is no asset is left to the
	 * engine's protocols.
	 */
	private final class AssetStreams implements IStreamCallback
	{
		@Override
		public void close(StreamCloseState closeState, Stream stream)
		{
		}
		
		@Override
		public Stream open(StreamOpenState openState, Stream stream)
		{
			if (openState == StreamOpenState.Opening)
			{
				try
				{
					return new Stream(getAssets().open(stream.getPath()), stream.getPath());
				}
				catch (IOException e)
				{
					// not an asset
				}
			}
			return stream;
		}
	}
	
	/**
	 * Loads the model through the screen's asset manager, places a camera 3 units in front of it and
	 * adds the light.
	 */
	private final class ModelLoader implements ILoader
	{
		@Override
		public void load(Object object)
		{
			final GameScreen screen = (GameScreen) object;
			final ModelReaderSettings settings = new ModelReaderSettings();
			settings.stream = new Stream(MODEL);
			settings.lighting = LightingMode.Default;
			settings.stream.addStreamCallback(new AssetStreams());
			final ModelInstance instance = new ModelInstance();
			instance.instanciate(screen.getAssets().loadModelAsync(settings));
			final GameObject model = new GameObject();
			model.setName("model");
			model.addComponent(new ModelComponent(instance));
			screen.add(model);
			
			final GameObject camera = new GameObject();
			camera.setName("camera");
			final Transform transform = new Transform();
			transform.setPosition(new Vec3(0f, 0f, 3f));
			camera.setTransform(transform);
			camera.addComponent(new CameraComponent());
			screen.add(camera);
			
			final LightComponent light = new LightComponent();
			light.light.setPositionOrDirection(new Vec4(0.5f, 1f, 1f, 0f));
			light.light.setDiffuse(new Color3(1f, 1f, 1f));
			final GameObject sun = new GameObject();
			sun.setName("sun");
			sun.addComponent(light);
			screen.add(sun);
		}
	}
}

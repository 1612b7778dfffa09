/*
 * A `Counter` component tallies its lifecycle calls in the test's `calls` array, so the tests can
 * check how often the screen invokes init, start, update and destroy. They also cover a
 * `MessageSender` calling named component methods, and an `AnimationComponent` loading a walk
 * motion that a `ModelComponent` then plays. JUnit creates a new test instance per method, so each
 * test starts with a zeroed array.
 */
package com.ixledex.gamekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.render.MotionArrayLoadListener;

import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.gamekit.component.Component;
import com.ixledex.gamekit.component.DefaultPipelineComponent;
import com.ixledex.gamekit.component.LightComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.ModelTest;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.util.Utils;
import com.ixledex.scene.Scene;

import org.junit.Test;

public class GameScreenTest
{
	/** init, start, time updated, destroy */
	private final long[] calls = new long[4];
	
	/**
	 * `Counter` is an inner class so that it writes into the enclosing test instance's array.
	 */
	private final class Counter extends Component
	{
		@Override
		public void init(GameScreen screen)
		{
			calls[0]++;
		}
		
		@Override
		public void start()
		{
			calls[1]++;
		}
		
		@Override
		public void update(long delta)
		{
			calls[2] += delta;
		}
		
		@Override
		public void destroy()
		{
			calls[3]++;
		}
	}
	
	@Test
	public void loadedObjectsStartOnceUpdateLightTheQueueAndAreDestroyedAfterRemoval()
	{
		final GameScreen screen = new GameScreen("test", s -> {
			final GameObject object = new GameObject();
			object.setName("counter");
			object.addComponent(new Counter());
			((GameScreen) s).add(object);
			final GameObject sun = new GameObject();
			sun.addComponent(new LightComponent());
			((GameScreen) s).add(sun);
		});
		// `load` runs the callback that builds the two objects.
		screen.load(new Game(new Scene(), null));
		assertTrue(screen.isLoaded());
		screen.update(16, null);
		// A zero delta still counts as an update but adds nothing.
		screen.update(0, null);
		screen.update(16, null);
		assertEquals(1, calls[0]);
		assertEquals(1, calls[1]);
		// 16 + 0 + 16 = 32. Init and start have each run once despite three updates.
		assertEquals(32, calls[2]);
		// the light, which has no volume, reaches the render queue
		assertEquals(1, GameScreen.renderQueueOf(screen).lights.getNumLights());
		// the screen had no pipeline, so the default one went on the root
		assertTrue(screen.getSceneGraph().getComponent(DefaultPipelineComponent.class) != null);
		
		final GameObject counter = screen.find("counter");
		assertSame(screen, counter.getGameScreen());
		screen.remove(counter);
		// After removal, updates no longer reach the counter, so the sum stays 32, and destroy has
		// run once.
		screen.update(16, null);
		assertEquals(32, calls[2]);
		assertEquals(1, calls[3]);
		
		// a reloaded scene gets its own pipeline, not the old scene's
		screen.reload();
		screen.update(16, null);
		assertTrue(screen.getSceneGraph().getComponent(DefaultPipelineComponent.class) != null);
	}
	
	@Test
	public void senderTriggersTheMethodOfEachReceiver()
	{
		final GameObject object = new GameObject();
		object.addComponent(new Counter());
		final MessageSender sender = new MessageSender();
		// Each receiver names a target object, a component class and a method name, and `send`
		// calls that method on the object's `Counter`.
		sender.addReceiver(new MessageReceiver(object, Counter.class, "start"));
		sender.addReceiver(new MessageReceiver(object, Counter.class, "destroy"));
		sender.send();
		// The object is never added to a screen, so only start and destroy, the two named methods,
		// are counted.
		assertEquals(1, calls[1]);
		assertEquals(1, calls[3]);
	}
	
	@Test
	public void modelObjectPlaysTheMotionItsAnimationComponentLoadsFrameByFrame()
	{
		// the walker's walk comes as a motion of its own
		final Model walker = ModelTest.skinnedModel();
		// The walk is copied out as its own motion and then removed from the model and its
		// skeleton. This way the model can only play it once the animation component loads it.
		final Motion walk = Utils.extractMotion(walker, walker.getAnimation("walk"));
		walker.removeAnimation(walker.getAnimation("walk"));
		walker.skeleton.removeMotion(walker.skeleton.getMotion("walk"));
		final ModelInstance instance = new ModelInstance();
		instance.instanciate(new AsyncModel(walker));
		final ModelComponent model = new ModelComponent(instance);
		final OnLoad progress = new OnLoad();
		progress.addOnLoadListener(new MotionArrayLoadListener(0, model));
		final GameScreen screen = new GameScreen("test", s -> {
			final GameObject object = new GameObject();
			object.addComponent(model);
			object.addComponent(new AnimationComponent(null, new AsyncMotion[] { new AsyncMotion(walk, "walk") }, progress));
			((GameScreen) s).add(object);
		});
		screen.load(new Game(new Scene(), null));
		screen.update(16, null);
		screen.update(5000, null);
		// 5.016 s into the 10 s walk the hip has risen by about 2.5, and the knee with it
		final Model played = instance.getInternalModelIfLoaded();
		assertEquals("walk", played.getAnimationContext().getAnimation().name);
		// Skin matrix 1 moves the point (2, 0, 0) up by about 2.5, within 0.01.
		assertEquals(2.5f, played.skinMatrices[1].multiply(new Vec3(), new Vec3(2, 0, 0)).y, 0.01f);
	}
}

package com.ixledex.gamekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.gamekit.component.Component;
import com.ixledex.gamekit.component.DefaultPipelineComponent;
import com.ixledex.gamekit.component.LightComponent;
import com.ixledex.scene.Scene;

import org.junit.Test;

public class GameScreenTest
{
	/** init, start, time updated, destroy */
	private final long[] calls = new long[4];
	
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
		screen.load(new Game(new Scene(), null));
		assertTrue(screen.isLoaded());
		screen.update(16, null);
		screen.update(0, null);
		screen.update(16, null);
		assertEquals(1, calls[0]);
		assertEquals(1, calls[1]);
		assertEquals(32, calls[2]);
		// the light, which has no volume, reaches the render queue
		assertEquals(1, GameScreen.renderQueueOf(screen).lights.getNumLights());
		// the screen had no pipeline, so the default one went on the root
		assertTrue(screen.getSceneGraph().getComponent(DefaultPipelineComponent.class) != null);
		
		final GameObject counter = screen.find("counter");
		assertSame(screen, counter.getGameScreen());
		screen.remove(counter);
		screen.update(16, null);
		assertEquals(32, calls[2]);
		assertEquals(1, calls[3]);
	}
}

package com.ixledex.app;

import static org.junit.Assert.assertTrue;

import com.ixledex.renderer.BatchProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineActivityTest
{
	@Test
	public void framesDrawTheModelAsset() throws Exception
	{
		final BatchProfile stats = EngineRun.start();
		assertTrue(stats.getNumBatches() > 0);
		assertTrue(stats.getNumVertices() > 0);
	}
}

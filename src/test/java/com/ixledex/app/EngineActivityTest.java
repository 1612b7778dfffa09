package com.ixledex.app;

import static org.junit.Assert.assertEquals;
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
		// lit by the file's smoothing groups: each of the cube's six faces gets its own four vertices
		assertEquals(24, stats.getNumVertices());
	}
}

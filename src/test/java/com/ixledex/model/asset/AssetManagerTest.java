/*
 * Reads a cube file asynchronously through an asset manager and shows it through a model instance.
 * A second loadModelAsync call for the same file must return the same AsyncModel, and getSync
 * yields the read model.
 */
package com.ixledex.model.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.io.File;

import org.junit.Test;

public class AssetManagerTest
{
	/**
	 * Builds new settings on each call, naming the cube by absolute path, so the shared result
	 * can't come from passing one settings object twice.
	 */
	private static ModelReaderSettings cube()
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(new File("src/main/assets/engine/cube.ase").getAbsolutePath());
		return settings;
	}

	/** A model read on the engine's workers is shared by the library and shown by an instance. */
	@Test
	public void asyncModelIsReadOnceAndInstanced() throws Exception
	{
		AssetManager assets = AssetManager.create(false);
		AsyncModel loading = assets.loadModelAsync(cube());
		assertSame(loading, assets.loadModelAsync(cube()));
		Model model = (Model) loading.getSync();
		// A cube's six sides give 12 triangles.
		assertEquals(12, model.getMeshes().get(0).getNumFaces());

		ModelInstance instance = new ModelInstance("cube");
		instance.instanciate(loading);
		// update(0) runs before isLoaded is checked and the volume is read.
		instance.update(0);
		assertTrue(instance.isLoaded());
		Box box = Volumes.asBox(instance.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
		assertNotNull(box);
		assertTrue(box.getMax().x > box.getMin().x);
	}
}

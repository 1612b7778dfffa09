package com.ixledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.io.Stream;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class IxleDexTest
{
	private static ModelReaderSettings settings(String path)
	{
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(path);
		return settings;
	}

	@Test
	public void readPicksTheReaderOfTheFormat() throws IOException
	{
		Model model = IxleDex.get().read(AssetManager.create(false), settings(new File("src/main/assets/engine/cube.ase").getAbsolutePath()));
		assertTrue(model.getMeshes().size() > 0);
		assertEquals(12, model.getMeshes().get(0).getNumFaces());
	}

	@Test
	public void readRefusesAFormatNoReaderKnows()
	{
		try
		{
			IxleDex.get().read(AssetManager.create(false), settings("model.unknownformat"));
			fail();
		}
		catch (IOException expected)
		{
		}
	}

	/** Encrypted assets are not readable: the engine holds no key. */
	@Test
	public void noKeyIsGiven()
	{
		assertNull(IxleDex.get().requestKey(new Stream("secret.jmf")));
	}

	/** Key compression merges two keys only within the tolerance of its level. */
	@Test
	public void keysMergeWithinTheToleranceOfTheLevel()
	{
		Transform a = new Transform();
		Transform b = new Transform();
		b.setPosition(new Vec3(0.005f, 0, 0));
		assertFalse(IxleDex.get().isMerge(0, a, b));
		assertTrue(IxleDex.get().isMerge(2, a, b));
	}
}

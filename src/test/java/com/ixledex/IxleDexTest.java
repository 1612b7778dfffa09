package com.ixledex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.io.Stream;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;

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

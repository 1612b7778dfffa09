/*
 * Checks that IxleDex.read throws IOException when the stream's file extension matches no model
 * reader; settings() only wraps a path in a Stream.
 */
package com.ixledex;

import static org.junit.Assert.fail;

import com.ixledex.io.Stream;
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
			// Reached only if read returned normally, which fails the test.
			fail();
		}
		catch (IOException expected)
		{
		}
	}
}

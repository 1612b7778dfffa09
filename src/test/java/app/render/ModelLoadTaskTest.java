package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.ModelLibraryIO;

import java.io.IOException;

import org.junit.Test;

public class ModelLoadTaskTest
{
	private static ModelReaderSettings settings(String id, String path)
	{
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.id = id;
		settings.stream = new Stream(path);
		return settings;
	}

	@Test
	public void asyncModelIsReadFromItsStream() throws IOException
	{
		final AsyncModel async = AssetManager.create().loadModelAsync(settings("cube", "src/main/assets/engine/cube.ase"));
		final Model model = (Model) async.getSync();
		assertEquals("cube", model.name);
		assertEquals(1, model.getMeshes(0).size());

		try
		{
			AssetManager.create().loadModelAsync(settings("none", "src/main/assets/engine/none.ase")).getSync();
			fail();
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void libraryEntryIsReadByItsId() throws IOException
	{
		final ModelLibraryIO library = new ModelLibraryIO("props");
		library.add(settings("crate", "src/main/assets/engine/cube.ase"));
		final AssetManager assets = AssetManager.create();
		library.load(assets);
		final AsyncModel async = (AsyncModel) assets.models.assets().iterator().next();
		assertEquals("crate", ((Model) async.getSync()).name);
	}
}

/*
 * Checks the asset manager's asynchronous loads: a model read from an ASE file through its
 * settings, a missing file failing with an IOException, a model library entry loaded under its id,
 * and a motion read back from the JAF file that JmfWriter writes beside a model. Each test builds
 * its own AssetManager, and getSync gives the loaded object.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.ModelLibraryIO;

import com.ixledex.io.ReaderSettings;
import com.ixledex.model.Motion;
import com.ixledex.model.reader.ReadersTest;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.bonzai.JmfWriter;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelLoadTaskTest
{
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Settings that name the asset by id and read it from the file at path.
	 */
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
		// The model takes the id of its settings as its name.
		assertEquals("cube", model.name);
		assertEquals(1, model.getMeshes(0).size());

		try
		{
			// getSync reports the failed read of the missing file by throwing, so reaching fail()
			// means no error came.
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
		// The library's one entry is the only model the manager holds.
		final AsyncModel async = (AsyncModel) assets.models.assets().iterator().next();
		assertEquals("crate", ((Model) async.getSync()).name);
	}

	@Test
	public void asyncMotionIsReadFromItsJaf() throws Exception
	{
		// The writer puts the motion of a BVH walker in a JAF file of its own
		final ModelWriterSettings out = new ModelWriterSettings();
		out.stream = new Stream(new File(dir.getRoot(), "walker.jmf").getPath());
		out.motionsDir = new Stream(dir.getRoot().getPath());
		new JmfWriter().write(ReadersTest.read(dir.getRoot(), "walk.bvh", ReadersTest.BVH.getBytes(), true), out);

		// The writer lists the JAF stream it made in motionsOut; the BVH walker's three joints
		// come back in the motion.
		final Motion motion = (Motion) AssetManager.create().loadMotionAsync(new ReaderSettings((Stream) out.motionsOut.get(0))).getSync();
		assertEquals(3, motion.jointMotion.getNumJoints());
	}
}

/*
 * Tests the X3D reader end to end. Each test writes a small X3D document into the temporary
 * folder, points ModelReaderSettings at it through a Stream, reads it into a fresh Model and
 * inspects the resulting meshes. The first test checks the mesh name, face count and transform
 * taken from a Transform node, and confirms isSupported accepts the settings before reading. The
 * second gives the AssetManager a TextureList, so the ImageTexture under Appearance can turn into
 * a diffuse map on material 0.
 */
package com.ixledex.model.reader.x3d;

import static org.junit.Assert.assertEquals;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class X3dReaderTest
{
	/**
	 * JUnit creates a new folder before each test and deletes it afterwards, so the two files
	 * never meet.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A Transform holding an IndexedFaceSet quad becomes a moved and turned mesh of two triangles (X3dParser through X3dReader). */
	@Test
	public void transformedFaceSetBecomesMesh() throws IOException
	{
		final File x3d = tmp.newFile("quad.x3d");
		// One four-corner polygon closed by -1, moved by (1, 2, 3) and turned half a turn (pi
		// radians) about z, with a scaleOrientation of angle zero.
		Files.write(x3d.toPath(), ("<X3D><Scene><Transform DEF=\"quad\" translation=\"1 2 3\" rotation=\"0 0 1 3.1415927\" scaleOrientation=\"0 0 1 0\"><Shape>"
			+ "<IndexedFaceSet coordIndex=\"0 1 2 3 -1\"><Coordinate point=\"0 0 0, 1 0 0, 1 1 0, 0 1 0\"/></IndexedFaceSet>"
			+ "</Shape></Transform></Scene></X3D>").getBytes(StandardCharsets.UTF_8));
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(x3d.getPath());
		final Model model = new Model(new AssetManager());
		final X3dReader reader = new X3dReader();
		assertEquals(true, reader.isSupported(settings));
		reader.read(model, settings);

		assertEquals(1, model.getMeshes().size());
		final Mesh mesh = (Mesh) model.getMeshes().get(0);
		assertEquals("quad", mesh.name);
		// The four-index polygon is split into two triangles.
		assertEquals(2, mesh.getNumFaces());
		final Transform transform = mesh.getTransform(new Transform());
		// The position's y comes straight from the middle value of the translation.
		assertEquals(2f, transform.getPosition(new Vec3()).y, 0f);
		// the rotation stays; scaleOrientation only orients the scale axes
		assertEquals(-1f, transform.getRotation(new Quat()).rotate(new Vec3(), new Vec3(1, 0, 0)).x, 1e-5f);
	}

	/** A Shape straight under Scene becomes a mesh, and its texture's SFBool repeatS/repeatT leave the tiling at 1. */
	@Test
	public void shapeUnderSceneBecomesMesh() throws IOException
	{
		final File x3d = tmp.newFile("tri.x3d");
		// The face list holds three zero-based indices closed by -1, so the shape gives exactly
		// one triangle.
		Files.write(x3d.toPath(), ("<X3D><Scene><Shape><Appearance><ImageTexture url=\"tri.png\" repeatS=\"true\" repeatT=\"false\"/></Appearance>"
			+ "<IndexedFaceSet coordIndex=\"0 1 2 -1\"><Coordinate point=\"0 0 0, 1 0 0, 0 1 0\"/></IndexedFaceSet>"
			+ "</Shape></Scene></X3D>").getBytes(StandardCharsets.UTF_8));
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(x3d.getPath());
		final AssetManager assets = new AssetManager();
		// The texture list is set here, unlike the first test, because this shape carries an
		// ImageTexture that has to be loaded.
		assets.textures = new TextureList(new TextureLoader());
		final Model model = new Model(assets);
		new X3dReader().read(model, settings);

		assertEquals(1, model.getMeshes().size());
		assertEquals(1, ((Mesh) model.getMeshes().get(0)).getNumFaces());
		// The Diffuse entry of material 0's default surface is the map built from the
		// ImageTexture.
		final Map map = model.getMaterial(0).getSurfaceDefault().getMapList().get(Map.MapType.Diffuse);
		assertEquals(1f, map.uTile, 0f);
		assertEquals(1f, map.vTile, 0f);
	}
}

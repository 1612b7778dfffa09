/*
 * Each test writes a model through one writer into the temporary folder and checks the result. The
 * helper triangle() reads an MD2 triangle through ReadersTest.read. The helper write() builds
 * ModelWriterSettings over a Stream on a named file in the folder, runs the writer and returns
 * that file. Other tests split a written JMF motion into named animations on read, write a keyed
 * and animated mesh to 3DS, pack an ASE model with its texture into a JMA zip, and send BVH motion
 * out through motionsDir.
 */
package com.ixledex.model.writer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.AnimationSplitInfo;
import com.ixledex.model.reader.KeyFramer;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.ReadersTest;
import com.ixledex.model.writer.bonzai.JmaWriter;
import com.ixledex.model.writer.bonzai.JmfWriter;
import com.ixledex.model.writer.ds3.Ds3Writer;
import com.ixledex.model.writer.obj.ObjWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each writer's output read back: JMF and 3DS through IxleDex.read, OBJ as text, JMA as a zip. */
public class WritersTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Model triangle () throws Exception {
		// The MD2 bytes come from ReadersTest.md2() and are read under the name tri.md2 in the
		// folder root.
		return ReadersTest.read(dir.getRoot(), "tri.md2", ReadersTest.md2(), false);
	}

	/**
	 * The lzma flag goes straight into lzmaCompression. The file sits in the folder root under the
	 * given name.
	 */
	private File write (IModelWriter writer, Model model, String name, boolean lzma) throws Exception {
		final File file = new File(dir.getRoot(), name);
		final ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(file.getPath());
		settings.lzmaCompression = lzma;
		writer.write(model, settings);
		return file;
	}

	@Test
	public void jmfReadsBackPlainAndPacked () throws Exception {
		// The file name includes the flag (trifalse.jmf, tritrue.jmf), so the plain and packed
		// passes write separate files.
		for (boolean lzma : new boolean[] {false, true}) {
			final File file = write(new JmfWriter(), triangle(), "tri" + lzma + ".jmf", lzma);
			// Byte 3 of the output is 1 when written packed and 0 when written plain.
			assertEquals(lzma ? 1 : 0, Files.readAllBytes(file.toPath())[3]);
			// The written bytes are copied under a new .jmf name and read back, and must still
			// give the single triangle.
			final Model back = ReadersTest.read(dir.getRoot(), file.getName() + ".copy.jmf", Files.readAllBytes(file.toPath()), false);
			assertEquals(1, ((com.ixledex.model.Mesh)back.getMeshes().get(0)).getNumFaces());
		}
	}

	@Test
	public void jmfReadSplitsTheMotion () throws Exception {
		final File file = write(new JmfWriter(), ReadersTest.read(dir.getRoot(), "walk.bvh", ReadersTest.BVH.getBytes(), true), "walker.jmf", false);
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.getPath());
		// Two splits named first and second. The assertions show that reading produces exactly
		// these two animations and none under the default name.
		settings.animationSplit = new AnimationSplitInfo[] {new AnimationSplitInfo("first", 0, 0, -1, 0), new AnimationSplitInfo("second", 1, 1, -1, 0)};
		final Model back = IxleDex.get().read(new AssetManager(), settings);
		assertNotNull(back.getAnimation("first"));
		assertNotNull(back.getAnimation("second"));
		assertNull(back.getAnimation(ModelReaderSettings.DEFAULT_ANIM_NAME));
	}

	@Test
	public void objListsVerticesAndFaces () throws Exception {
		final List<String> lines = Files.readAllLines(write(new ObjWriter(), triangle(), "tri.obj", false).toPath());
		// The triangle gives three vertex lines starting with "v " and one face line starting with
		// "f ".
		assertEquals(3, lines.stream().filter(l -> l.startsWith("v ")).count());
		assertEquals(1, lines.stream().filter(l -> l.startsWith("f ")).count());
	}

	@Test
	public void ds3ReadsBack () throws Exception {
		final File file = write(new Ds3Writer(), triangle(), "tri.3ds", false);
		final Model back = ReadersTest.read(dir.getRoot(), "copy.3ds", Files.readAllBytes(file.toPath()), false);
		assertEquals(1, ((com.ixledex.model.Mesh)back.getMeshes().get(0)).getNumFaces());
		// a key at 1.0 s and an animation ending there read back at 1.0
		final Model moving = triangle();
		final KeyFramer keys = new KeyFramer();
		// Position keys at 0 s and 1 s move the mesh from the origin to x = 2.
		keys.posMap.put(0f, new Vec3());
		keys.posMap.put(1f, new Vec3(2, 0, 0));
		((com.ixledex.model.Mesh)moving.getMeshes().get(0)).setTransforms(keys.buildKeyFrame());
		final Animation animation = new Animation();
		animation.end = 1;
		moving.addAnimation(animation);
		// The animation ending at 1 is added and made current before initialize runs and the model
		// is written.
		moving.getAnimationContext().setAnimation(animation);
		moving.initialize();
		final File movingFile = write(new Ds3Writer(), moving, "moving.3ds", false);
		final Model movingBack = ReadersTest.read(dir.getRoot(), "moving-copy.3ds", Files.readAllBytes(movingFile.toPath()), true);
		assertEquals(1f, movingBack.getAnimation(0).end, 1e-6f);
		// Index 1 is the second key, which must come back at 1.0 s.
		assertEquals(1f, ((com.ixledex.model.Mesh)movingBack.getMeshes().get(0)).getTransforms().getTimeAt(1), 1e-6f);
	}

	@Test
	public void jmaZipsTheModelAndItsTexture () throws Exception {
		// A plain JMA must hold a model.jmf entry with more than four bytes.
		try (ZipFile zip = new ZipFile(write(new JmaWriter(), triangle(), "tri.jma", false))) {
			assertNotNull(zip.getEntry("model.jmf"));
			assertTrue(zip.getEntry("model.jmf").getSize() > 4);
		}
		// with LZMA and one texture, each entry holds its own bytes
		final byte[] skin = new byte[30];
		// A 30-byte buffer with one set byte is saved as skin.tga in the folder root, where the
		// ASE's BITMAP name points.
		skin[2] = 2;
		Files.write(new File(dir.getRoot(), "skin.tga").toPath(), skin);
		// The ASE text has one material whose diffuse bitmap is skin.tga, and one mesh of three
		// vertices and one face that refers to material 0.
		final String ase = "*MATERIAL_LIST {\n*MATERIAL 0 {\n*MAP_DIFFUSE {\n*BITMAP \"skin.tga\"\n}\n}\n}\n*GEOMOBJECT {\n*MESH {\n"
			+ "*MESH_NUMVERTEX 3\n*MESH_NUMFACES 1\n*MESH_VERTEX_LIST {\n*MESH_VERTEX 0 0 0 0\n*MESH_VERTEX 1 1 0 0\n*MESH_VERTEX 2 0 1 0\n}\n"
			+ "*MESH_FACE_LIST {\n*MESH_FACE 0: A: 0 B: 1 C: 2 AB: 1 BC: 1 CA: 1 *MESH_SMOOTHING 1 *MESH_MTLID 0\n}\n}\n*MATERIAL_REF 0\n}\n";
		final Model model = ReadersTest.read(dir.getRoot(), "tri.ase", ase.getBytes(), false);
		try (ZipFile zip = new ZipFile(write(new JmaWriter(), model, "skin.jma", true))) {
			// Two entries: model.jmf and the texture file.
			assertEquals(2, zip.size());
			assertArrayEquals(skin, zip.getInputStream(zip.getEntry("skin.tga")).readAllBytes());
			final byte[] jmf = zip.getInputStream(zip.getEntry("model.jmf")).readAllBytes();
			final Model back = ReadersTest.read(dir.getRoot(), "back.jmf", jmf, false);
			assertEquals(1, ((com.ixledex.model.Mesh)back.getMeshes().get(0)).getNumFaces());
		}
	}
	@Test
	public void jmfMovesMotionsToJafFiles () throws Exception {
		final Model walker = ReadersTest.read(dir.getRoot(), "walk.bvh", ReadersTest.BVH.getBytes(), true);
		final ModelWriterSettings settings = new ModelWriterSettings();
		settings.stream = new Stream(new File(dir.getRoot(), "walker.jmf").getPath());
		// With motionsDir set, the writer puts the motion in a separate file and adds its Stream
		// to settings.motionsOut.
		settings.motionsDir = new Stream(dir.getRoot().getPath());
		new JmfWriter().write(walker, settings);
		assertEquals(1, settings.motionsOut.size());
		// The single output stream is read back with JafReader.
		final com.ixledex.model.Motion motion = new com.ixledex.model.reader.bonzai.JafReader()
			.read(new com.ixledex.io.ReaderSettings((Stream)settings.motionsOut.get(0)));
		// Three joints and an end of 0.5 match the BVH fixture in ReadersTest.
		assertEquals(3, motion.jointMotion.getNumJoints());
		assertEquals(0.5f, motion.animation.end, 1e-6f);
	}
}

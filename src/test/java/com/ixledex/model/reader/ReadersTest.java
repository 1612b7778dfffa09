package com.ixledex.model.reader;

import static org.junit.Assert.assertEquals;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.io.Stream;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureLoader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each format read through IxleDex.read, from a tiny file the test writes. */
public class ReadersTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	static ByteBuffer le (int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static void name (ByteBuffer b, String s, int length) {
		final byte[] bytes = new byte[length];
		System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, s.length());
		b.put(bytes);
	}

	public static Model read (File folder, String fileName, byte[] data, boolean animated) throws Exception {
		final File file = new File(folder, fileName);
		Files.write(file.toPath(), data);
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.getPath());
		settings.animated = animated;
		settings.lighting = LightingMode.PerFace;
		final AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		return IxleDex.get().read(assets, settings);
	}

	/** MD2 with one triangle and two frames: one mesh whose vertices carry a morph key per frame. */
	public static byte[] md2 () {
		final ByteBuffer b = le(196);
		b.put("IDP2".getBytes()).putInt(8).putInt(2).putInt(2).putInt(52).putInt(0).putInt(3).putInt(3).putInt(1)
			.putInt(0).putInt(2).putInt(68).putInt(68).putInt(80).putInt(92).putInt(196).putInt(196);
		b.putShort((short)0).putShort((short)0).putShort((short)2).putShort((short)0).putShort((short)0).putShort((short)2);
		b.putShort((short)0).putShort((short)1).putShort((short)2).putShort((short)0).putShort((short)1).putShort((short)2);
		for (int f = 0; f < 2; f++) {
			b.putFloat(1).putFloat(1).putFloat(1).putFloat(0).putFloat(0).putFloat(0);
			name(b, "frame" + f, 16);
			b.put(new byte[] {0, 0, 0, 0, 10, 0, 0, 0, 0, (byte)(10 + f * 5), 0, 0});
		}
		return b.array();
	}

	@Test
	public void md2FramesBecomeMorphKeys () throws Exception {
		final Model model = read(dir.getRoot(), "tri.md2", md2(), true);
		final Mesh mesh = (Mesh)model.getMeshes().get(0);
		assertEquals(1, mesh.getNumFaces());
		final GeometryData geometry = (GeometryData)mesh.getGeometries().get(0);
		assertEquals(2, geometry.getVertices().morph.getNumFrames());
		assertEquals(0.1f, model.getAnimation(ModelReaderSettings.DEFAULT_ANIM_NAME).end, 1e-6f);
	}

	public static final String BVH = "HIERARCHY\nROOT hips\n{\n\tOFFSET 0 0 0\n\tCHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n"
		+ "\tJOINT knee\n\t{\n\t\tOFFSET 0 -1 0\n\t\tCHANNELS 3 Zrotation Xrotation Yrotation\n\t\tEnd Site\n\t\t{\n\t\t\tOFFSET 0 -1 0\n\t\t}\n\t}\n}\n"
		+ "MOTION\nFrames: 2\nFrame Time: 0.5\n0 1 0 0 0 0 0 0 0\n0 2 0 0 0 0 90 0 0\n";

	@Test
	public void bvhBuildsSkeletonAndMotion () throws Exception {
		final Model model = read(dir.getRoot(), "walk.bvh", BVH.getBytes(), true);
		final JointMotion bind = model.skeleton.getBindPose();
		assertEquals(3, bind.getNumJoints());
		assertEquals(0, bind.joints[bind.indexOf("knee")].getParent());
		final Animation anim = model.getAnimation(ModelReaderSettings.DEFAULT_ANIM_NAME);
		assertEquals(0.5f, anim.end, 1e-6f);
		final JointMotion motion = model.skeleton.getMotion(anim.skeletonMotion);
		final Transform knee = new Transform();
		motion.joints[1].keys.getValue(knee, 0.5f);
		// Zrotation 90 degrees
		assertEquals((float)Math.sqrt(0.5), knee.getRotation(new Quat()).z, 1e-5f);
		final Transform hips = new Transform();
		motion.joints[0].keys.getValue(hips, 0.5f);
		assertEquals(2f, hips.getPosition(new Vec3()).y, 1e-6f);
	}

	public static final String MD5ANIM = "MD5Version 10\ncommandline \"\"\n\nnumFrames 2\nnumJoints 1\nframeRate 24\nnumAnimatedComponents 1\n\n"
		+ "hierarchy {\n\t\"origin\"\t-1 1 0\n}\n\nbounds {\n\t( 0 0 0 ) ( 1 1 1 )\n\t( 0 0 0 ) ( 1 1 1 )\n}\n\n"
		+ "baseframe {\n\t( 0 0 5 ) ( 0 0 0 )\n}\n\nframe 0 {\n\t1\n}\n\nframe 1 {\n\t3\n}\n";

	@Test
	public void md5animAnimatesFlaggedComponents () throws Exception {
		final Model model = read(dir.getRoot(), "run.md5anim", MD5ANIM.getBytes(), true);
		final Animation anim = model.getAnimation("run");
		assertEquals(1 / 24f, anim.end, 1e-6f);
		final Transform origin = new Transform();
		model.skeleton.getMotion(anim.skeletonMotion).joints[0].keys.getValue(origin, 1 / 24f);
		final Vec3 p = origin.getPosition(new Vec3());
		// x is animated (flag 1), z comes from the base frame
		assertEquals(3f, p.x, 1e-6f);
		assertEquals(5f, p.z, 1e-6f);
	}

	/** MD3 with one frame, one tag and one triangle surface. */
	static byte[] md3 () {
		return md3("tag_head");
	}

	static byte[] md3 (String tag) {
		final ByteBuffer b = le(108 + 56 + 112 + 108 + 68 + 12 + 24 + 24);
		b.put("IDP3".getBytes()).putInt(15);
		name(b, "part", 64);
		b.putInt(0).putInt(1).putInt(1).putInt(1).putInt(0).putInt(108).putInt(164).putInt(276).putInt(b.capacity());
		b.put(new byte[56]);
		name(b, tag, 64);
		b.putFloat(0).putFloat(0).putFloat(2).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0)
			.putFloat(0).putFloat(0).putFloat(1);
		b.put("IDP3".getBytes());
		name(b, "body", 64);
		b.putInt(0).putInt(1).putInt(1).putInt(3).putInt(1).putInt(176).putInt(108).putInt(188).putInt(212).putInt(236);
		name(b, "models/skin.tga", 64);
		b.putInt(0);
		b.putInt(0).putInt(1).putInt(2);
		b.putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(1);
		b.putShort((short)0).putShort((short)0).putShort((short)0).putShort((short)0);
		b.putShort((short)64).putShort((short)0).putShort((short)0).putShort((short)0);
		b.putShort((short)0).putShort((short)128).putShort((short)0).putShort((short)0);
		return b.array();
	}

	@Test
	public void md3SurfaceBecomesAMeshWithItsShaderMaterial () throws Exception {
		final Model model = read(dir.getRoot(), "part.md3", md3(), false);
		final Mesh mesh = (Mesh)model.getMeshes().get(0);
		assertEquals("body", mesh.name);
		assertEquals(1, mesh.getNumFaces());
		assertEquals("skin", model.getMaterial(0).getName());
		// positions are stored in 1/64 units: corners (0,0,0), (1,0,0), (0,2,0)
		final com.ixledex.math.Vec3Array positions = ((GeometryData)mesh.getGeometries().get(0)).getVertices().positions;
		float x = 0, y = 0;
		for (int i = 0; i < positions.length; i++) {
			x += positions.get(i, new Vec3()).x;
			y += positions.get(i, new Vec3()).y;
		}
		assertEquals(1f, x, 1e-6f);
		assertEquals(2f, y, 1e-6f);
	}
	@Test
	public void heightmapImageBecomesAGrid () throws Exception {
		// 3x3 gray TGA, the centre raised to full height
		final ByteBuffer b = le(18 + 9);
		b.put(new byte[] {0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0}).putShort((short)3).putShort((short)3).put((byte)8).put((byte)0);
		b.put(new byte[] {0, 0, 0, 0, (byte)255, 0, 0, 0, 0});
		final File file = new File(dir.getRoot(), "hill.tga");
		Files.write(file.toPath(), b.array());
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.getPath());
		settings.heightmapHeight = 2;
		settings.heightmapGridWidth = settings.heightmapGridDepth = 1;
		final AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		final Model model = IxleDex.get().read(assets, settings);
		final Mesh mesh = (Mesh)model.getMeshes().get(0);
		assertEquals(8, mesh.getNumFaces());
		final com.ixledex.math.Vec3Array positions = ((GeometryData)mesh.getGeometries().get(0)).getVertices().positions;
		float top = 0;
		for (int i = 0; i < positions.length; i++)
			top = Math.max(top, positions.get(i, new Vec3()).y);
		assertEquals(2f, top, 1e-5f);
	}
	static final String ASE = "*3DSMAX_ASCIIEXPORT 200\n*GEOMOBJECT {\n\t*NODE_NAME \"tri\"\n\t*MESH {\n\t\t*MESH_NUMVERTEX 3\n\t\t*MESH_NUMFACES 1\n"
		+ "\t\t*MESH_VERTEX_LIST {\n\t\t\t*MESH_VERTEX 0 0.0 0.0 0.0\n\t\t\t*MESH_VERTEX 1 1.0 0.0 0.0\n\t\t\t*MESH_VERTEX 2 0.0 1.0 0.0\n\t\t}\n"
		+ "\t\t*MESH_FACE_LIST {\n\t\t\t*MESH_FACE 0: A: 0 B: 1 C: 2 AB: 1 BC: 1 CA: 1 *MESH_SMOOTHING 1 *MESH_MTLID 0\n\t\t}\n\t}\n}\n";

	@Test
	public void aseGeomObjectBecomesAMesh () throws Exception {
		final Model model = read(dir.getRoot(), "tri.ase", ASE.getBytes(), false);
		final Mesh mesh = (Mesh)model.getMeshes().get(0);
		assertEquals("tri", mesh.name);
		assertEquals(1, mesh.getNumFaces());
	}

	@Test
	public void degenerateTrianglesAreDropped () throws Exception {
		// a second face whose corners A and B are one position
		final String ase = ASE.replace("MESH_NUMFACES 1", "MESH_NUMFACES 2").replace("\t\t}\n\t}\n}\n",
			"\t\t\t*MESH_FACE 1: A: 0 B: 0 C: 2 AB: 1 BC: 1 CA: 1 *MESH_SMOOTHING 1 *MESH_MTLID 0\n\t\t}\n\t}\n}\n");
		assertEquals(1, ((Mesh)read(dir.getRoot(), "degenerate.ase", ase.getBytes(), false).getMeshes().get(0)).getNumFaces());
	}

	@Test
	public void textReadersTakeAnInputHandedInOpen () throws Exception {
		// as the engine start hands in an asset's input: the path names no file
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(new java.io.ByteArrayInputStream(ASE.getBytes()), "assets/tri.ase");
		final AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		assertEquals(1, ((Mesh)IxleDex.get().read(assets, settings).getMeshes().get(0)).getNumFaces());
	}
	static final String DAE = "<?xml version=\"1.0\"?>\n<COLLADA xmlns=\"http://www.collada.org/2005/11/COLLADASchema\" version=\"1.4.1\">\n"
		+ "<library_geometries><geometry id=\"tri-mesh\" name=\"tri\"><mesh>\n"
		+ "<source id=\"tri-pos\"><float_array id=\"tri-pos-array\" count=\"9\">0 0 0 1 0 0 0 1 0</float_array>\n"
		+ "<technique_common><accessor source=\"#tri-pos-array\" count=\"3\" stride=\"3\"><param name=\"X\" type=\"float\"/>"
		+ "<param name=\"Y\" type=\"float\"/><param name=\"Z\" type=\"float\"/></accessor></technique_common></source>\n"
		+ "<vertices id=\"tri-vtx\"><input semantic=\"POSITION\" source=\"#tri-pos\"/></vertices>\n"
		+ "<triangles count=\"1\"><input semantic=\"VERTEX\" source=\"#tri-vtx\" offset=\"0\"/><p>0 1 2</p></triangles>\n"
		+ "</mesh></geometry></library_geometries>\n"
		+ "<library_visual_scenes><visual_scene id=\"scene\"><node id=\"n\" name=\"tri\"><instance_geometry url=\"#tri-mesh\"/></node>"
		+ "</visual_scene></library_visual_scenes>\n<scene><instance_visual_scene url=\"#scene\"/></scene>\n</COLLADA>\n";

	static int faces (Iterable<Mesh> meshes) {
		int n = 0;
		for (Mesh mesh : meshes)
			n += mesh.getNumFaces() + faces(mesh.getChilds());
		return n;
	}

	@Test
	public void daeTrianglesBecomeAMesh () throws Exception {
		assertEquals(1, faces(read(dir.getRoot(), "tri.dae", DAE.getBytes(), false).getMeshes()));
	}
	@Test
	public void kmzReadsTheColladaModelItsKmlLinks () throws Exception {
		final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("doc.kml"));
			zip.write("<kml><Placemark><Model><Link><href>models/tri.dae</href></Link></Model></Placemark></kml>".getBytes());
			zip.putNextEntry(new java.util.zip.ZipEntry("models/tri.dae"));
			zip.write(DAE.getBytes());
		}
		assertEquals(1, faces(read(dir.getRoot(), "tri.kmz", bytes.toByteArray(), false).getMeshes()));
	}
	@Test
	public void lwoPolygonsBecomeAMesh () throws Exception {
		// FORM LWO2: a layer, three points and one triangle (big-endian)
		final ByteBuffer b = ByteBuffer.allocate(12 + 26 + 44 + 20);
		b.put("FORM".getBytes()).putInt(b.capacity() - 8).put("LWO2".getBytes());
		b.put("LAYR".getBytes()).putInt(18).putShort((short)0).putShort((short)0).putFloat(0).putFloat(0).putFloat(0).putShort((short)0);
		b.put("PNTS".getBytes()).putInt(36).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0);
		b.put("POLS".getBytes()).putInt(12).put("FACE".getBytes()).putShort((short)3).putShort((short)0).putShort((short)1).putShort((short)2);
		assertEquals(1, faces(read(dir.getRoot(), "tri.lwo", b.array(), false).getMeshes()));
	}
	@Test
	public void md3CharacterLinksItsPartsAndSwitchesAnimations () throws Exception {
		final File root = dir.getRoot();
		Files.write(new File(root, "hero_lower.md3").toPath(), md3("tag_torso"));
		Files.write(new File(root, "hero_upper.md3").toPath(), md3("tag_head"));
		Files.write(new File(root, "hero_head.md3").toPath(), md3("tag_none"));
		for (String part : new String[] {"lower", "upper", "head"})
			Files.write(new File(root, "hero_" + part + ".skin").toPath(), ("body,models/" + part + ".tga\n").getBytes());
		final StringBuilder cfg = new StringBuilder("sex m\n");
		for (int i = 0; i < com.ixledex.model.reader.md3.Md3Animation.values().length; i++)
			cfg.append(i).append(" 1 1 15 // clip\n");
		Files.write(new File(root, "hero_animation.cfg").toPath(), cfg.toString().getBytes());
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(new File(root, "hero.md3").getPath());
		settings.character = true;
		settings.animated = true;
		settings.lighting = LightingMode.PerFace;
		final AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		final Model model = IxleDex.get().read(assets, settings);
		final Model upper = com.ixledex.model.reader.md3.Md3Animation.getUpper(model);
		// the skin gives the part's surface its texture's material
		assertEquals("upper", ((GeometryData)((Mesh)upper.getMeshes().get(0)).getGeometries().get(0)).getMaterialKey());
		assertEquals(com.ixledex.model.reader.md3.Md3Animation.getHead(model), upper.getChilds().get(0));
		assertEquals(true, com.ixledex.model.reader.md3.Md3Animation.setLegsAnimation(model, com.ixledex.model.reader.md3.Md3Animation.LEGS_RUN));
		assertEquals(false, com.ixledex.model.reader.md3.Md3Animation.setTorsoAnimation(model, com.ixledex.model.reader.md3.Md3Animation.LEGS_RUN));
	}
}

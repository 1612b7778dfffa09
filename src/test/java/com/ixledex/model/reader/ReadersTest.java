/*
 * Writes a tiny file for each model format into a per-test temporary folder, reads it back through
 * IxleDex.get().read, and checks the meshes, materials, skeletons and animations the readers
 * build. Binary fixtures are assembled byte by byte in ByteBuffers, text fixtures are string
 * constants, and some fixtures are derived from others by string replacement. The FBX fixtures go
 * through the nested Fbx writer, whose node and end calls must pair like brackets. The helpers
 * faces, played and corners turn results into counts or sorted strings, so assertions don't depend
 * on the order in which a reader emits meshes or vertices.
 */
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
	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so the fixed file names below
	 * can repeat across tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Little-endian buffer of size bytes; writing past size throws BufferOverflowException, so
	 * each fixture's section sizes must add up.
	 */
	static ByteBuffer le (int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Writes s as a zero-padded field of exactly length bytes; s must be ASCII and no longer than
	 * length, or arraycopy throws.
	 */
	static void name (ByteBuffer b, String s, int length) {
		final byte[] bytes = new byte[length];
		System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, s.length());
		b.put(bytes);
	}

	/**
	 * Writes data as fileName under folder and reads it back by path with per-face lighting and a
	 * new asset manager and texture list for each read.
	 */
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
		// The 68-byte header's offsets match the sections that follow: three texture coordinates
		// of two shorts end at 80, one triangle of six shorts at 92, and two 52-byte frames (12
		// scale, 12 translate, 16 name, three 4-byte vertices) at 196.
		final ByteBuffer b = le(196);
		b.put("IDP2".getBytes()).putInt(8).putInt(2).putInt(2).putInt(52).putInt(0).putInt(3).putInt(3).putInt(1)
			.putInt(0).putInt(2).putInt(68).putInt(68).putInt(80).putInt(92).putInt(196).putInt(196);
		// Texture coordinates (0,0), (2,0) and (0,2).
		b.putShort((short)0).putShort((short)0).putShort((short)2).putShort((short)0).putShort((short)0).putShort((short)2);
		// The triangle: vertex indices 0, 1, 2, then texture-coordinate indices 0, 1, 2.
		b.putShort((short)0).putShort((short)1).putShort((short)2).putShort((short)0).putShort((short)1).putShort((short)2);
		for (int f = 0; f < 2; f++) {
			// Scale 1 and no translation, so each frame's vertex bytes are its positions.
			b.putFloat(1).putFloat(1).putFloat(1).putFloat(0).putFloat(0).putFloat(0);
			name(b, "frame" + f, 16);
			// Four bytes per vertex (x, y, z and a normal index): (0,0,0), (10,0,0) and a top at y
			// 10 in frame 0 and 15 in frame 1, the only change between frames.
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

	/**
	 * Nine values per frame: the hips' six channels, then the knee's three. The second frame lifts
	 * the hips to y 2 and turns the knee 90 degrees about z.
	 */
	public static final String BVH = "HIERARCHY\nROOT hips\n{\n\tOFFSET 0 0 0\n\tCHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n"
		+ "\tJOINT knee\n\t{\n\t\tOFFSET 0 -1 0\n\t\tCHANNELS 3 Zrotation Xrotation Yrotation\n\t\tEnd Site\n\t\t{\n\t\t\tOFFSET 0 -1 0\n\t\t}\n\t}\n}\n"
		+ "MOTION\nFrames: 2\nFrame Time: 0.5\n0 1 0 0 0 0 0 0 0\n0 2 0 0 0 0 90 0 0\n";

	@Test
	public void bvhBuildsSkeletonAndMotion () throws Exception {
		final Model model = read(dir.getRoot(), "walk.bvh", BVH.getBytes(), true);
		final JointMotion bind = model.skeleton.getBindPose();
		// Hips, knee and the End Site make three joints.
		assertEquals(3, bind.getNumJoints());
		assertEquals(0, bind.joints[bind.indexOf("knee")].getParent());
		final Animation anim = model.getAnimation(ModelReaderSettings.DEFAULT_ANIM_NAME);
		// Two frames 0.5 s apart end at 0.5.
		assertEquals(0.5f, anim.end, 1e-6f);
		final JointMotion motion = model.skeleton.getMotion(anim.skeletonMotion);
		final Transform knee = new Transform();
		// Index 1 is the knee. A 90-degree turn about z is the quaternion (0, 0, sin 45°, cos
		// 45°), so its z is √0.5.
		motion.joints[1].keys.getValue(knee, 0.5f);
		// Zrotation 90 degrees
		assertEquals((float)Math.sqrt(0.5), knee.getRotation(new Quat()).z, 1e-5f);
		final Transform hips = new Transform();
		motion.joints[0].keys.getValue(hips, 0.5f);
		// y 2 is the second frame's Yposition.
		assertEquals(2f, hips.getPosition(new Vec3()).y, 1e-6f);
	}

	/** Two joints, their hierarchy lines ending in the usual "// parent" comments. */
	public static final String MD5ANIM = "MD5Version 10\ncommandline \"\"\n\nnumFrames 2\nnumJoints 2\nframeRate 24\nnumAnimatedComponents 1\n\n"
		+ "hierarchy {\n\t\"origin\"\t-1 1 0\t//\n\t\"hips\"\t0 0 1\t// origin\n}\n\nbounds {\n\t( 0 0 0 ) ( 1 1 1 )\n\t( 0 0 0 ) ( 1 1 1 )\n}\n\n"
		+ "baseframe {\n\t( 0 0 5 ) ( 0 0 0 )\n\t( 0 1 0 ) ( 0 0 0 )\n}\n\nframe 0 {\n\t1\n}\n\nframe 1 {\n\t3\n}\n";

	@Test
	public void md5animAnimatesFlaggedComponents () throws Exception {
		final Model model = read(dir.getRoot(), "run.md5anim", MD5ANIM.getBytes(), true);
		// The animation takes its name from the file name, run.md5anim.
		final Animation anim = model.getAnimation("run");
		// Two frames at 24 per second put the last one at 1/24 s.
		assertEquals(1 / 24f, anim.end, 1e-6f);
		final Transform origin = new Transform();
		// The origin's flags 1 animate only x, read from component 0; frame 1 holds 3 there.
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
		// Section sizes: header 108, frame 56, tag 112, surface header 108, shader 68, one
		// triangle 12, three texture coordinates 24 and three vertices 24.
		final ByteBuffer b = le(108 + 56 + 112 + 108 + 68 + 12 + 24 + 24);
		b.put("IDP3".getBytes()).putInt(15);
		name(b, "part", 64);
		// Counts, then offsets: frames start at 108, tags at 108 + 56 = 164, surfaces at 164 + 112
		// = 276, and the end is the buffer's size.
		b.putInt(0).putInt(1).putInt(1).putInt(1).putInt(0).putInt(108).putInt(164).putInt(276).putInt(b.capacity());
		b.put(new byte[56]);
		// One tag: its name, origin (0, 0, 2) and an identity axis.
		name(b, tag, 64);
		b.putFloat(0).putFloat(0).putFloat(2).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0)
			.putFloat(0).putFloat(0).putFloat(1);
		b.put("IDP3".getBytes());
		name(b, "body", 64);
		// Surface offsets are relative to the surface's start: the shader follows the 108-byte
		// header, triangles are at 108 + 68 = 176, texture coordinates at 188, vertices at 212 and
		// the end at 236.
		b.putInt(0).putInt(1).putInt(1).putInt(3).putInt(1).putInt(176).putInt(108).putInt(188).putInt(212).putInt(236);
		// The shader path becomes the material name skin, as asserted below.
		name(b, "models/skin.tga", 64);
		b.putInt(0);
		b.putInt(0).putInt(1).putInt(2);
		b.putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(1);
		// Vertices are x, y, z and a packed normal in shorts; 64 and 128 become 1 and 2 once
		// scaled.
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
		// Summing coordinates checks the corners without depending on their order: 0 + 1 + 0 in x
		// and 0 + 0 + 2 in y.
		for (int i = 0; i < positions.length; i++) {
			x += positions.get(i, new Vec3()).x;
			y += positions.get(i, new Vec3()).y;
		}
		assertEquals(1f, x, 1e-6f);
		assertEquals(2f, y, 1e-6f);
	}
	/** A 3x3 gray TGA heightmap, the centre raised to full height, one grid unit per pixel. */
	private ModelReaderSettings hill () throws Exception {
		// An 18-byte TGA header followed by nine 8-bit pixels.
		final ByteBuffer b = le(18 + 9);
		// Image type 3 (uncompressed grayscale), width and height 3, 8 bits per pixel, descriptor
		// 0.
		b.put(new byte[] {0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0}).putShort((short)3).putShort((short)3).put((byte)8).put((byte)0);
		// Only the centre pixel is 255.
		b.put(new byte[] {0, 0, 0, 0, (byte)255, 0, 0, 0, 0});
		final File file = new File(dir.getRoot(), "hill.tga");
		Files.write(file.toPath(), b.array());
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.getPath());
		// heightmapHeight 2 is the height a 255 pixel reaches, the top asserted below.
		settings.heightmapHeight = 2;
		settings.heightmapGridWidth = settings.heightmapGridDepth = 1;
		return settings;
	}
	@Test
	public void heightmapImageBecomesAGrid () throws Exception {
		final ModelReaderSettings settings = hill();
		// The image also serves as the grid's texture.
		settings.textureStream = settings.stream;
		final AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		final Model model = IxleDex.get().read(assets, settings);
		final Mesh mesh = (Mesh)model.getMeshes().get(0);
		// 3 × 3 samples give 2 × 2 cells of two triangles each.
		assertEquals(8, mesh.getNumFaces());
		final com.ixledex.math.Vec3Array positions = ((GeometryData)mesh.getGeometries().get(0)).getVertices().positions;
		final com.ixledex.math.Vec2Array texCoords = ((GeometryData)mesh.getGeometries().get(0)).getVertices().texCoords;
		// farV starts at 1 and takes the minimum, so the assertion proves that some vertex reaches
		// v 0.
		float top = 0, farU = 0, farV = 1;
		for (int i = 0; i < positions.length; i++) {
			top = Math.max(top, positions.get(i, new Vec3()).y);
			farU = Math.max(farU, texCoords.get(i, new com.ixledex.math.Vec2()).x);
			farV = Math.min(farV, texCoords.get(i, new com.ixledex.math.Vec2()).y);
		}
		assertEquals(2f, top, 1e-5f);
		// the far edges of the grid meet the far edges of the texture
		assertEquals(1f, farU, 1e-6f);
		assertEquals(0f, farV, 1e-6f);
	}
	@Test
	public void smallHeightmapUnderAFaceLimitStillBecomesAGrid () throws Exception {
		final ModelReaderSettings settings = hill();
		// A face limit far above the grid's 8 faces must not stop the grid from being built.
		settings.heightmapOctreeMaxFaces = 8192;
		final AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		final Mesh mesh = (Mesh)IxleDex.get().read(assets, settings).getMeshes().get(0);
		assertEquals(8, mesh.getNumFaces());
	}
	/**
	 * One GEOMOBJECT named tri with three vertices and one face.
	 */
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
		// The replaced closing-brace sequence occurs only at the string's end, which puts face 1
		// inside MESH_FACE_LIST. With A and B both at vertex 0 it has no area, and only face 0
		// survives.
		assertEquals(1, ((Mesh)read(dir.getRoot(), "degenerate.ase", ase.getBytes(), false).getMeshes().get(0)).getNumFaces());
	}

	@Test
	public void textReadersTakeAnInputHandedInOpen () throws Exception {
		// as the engine start hands in an asset's input: the path names no file
		final ModelReaderSettings settings = new ModelReaderSettings();
		// The bytes come from memory; the path serves only as the asset's name.
		settings.stream = new Stream(new java.io.ByteArrayInputStream(ASE.getBytes()), "assets/tri.ase");
		final AssetManager assets = new AssetManager();
		assets.textures = new TextureList(new TextureLoader());
		assertEquals(1, ((Mesh)IxleDex.get().read(assets, settings).getMeshes().get(0)).getNumFaces());
	}
	/**
	 * One triangle geometry, instanced by the single node of the only visual scene.
	 */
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

	/**
	 * A 4 × 4 identity matrix.
	 */
	static final String MATRIX = "1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1";

	/**
	 * Counts faces over the whole mesh tree, so the result doesn't depend on how deep a reader
	 * nests the triangle.
	 */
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
	/** The triangle skinned to joints root (identity matrix, no channel) and child (keys moving it along x). */
	static final String SKINNED_DAE = DAE.replace("<library_visual_scenes>", "<library_controllers><controller id=\"skin\"><skin source=\"#tri-mesh\"><bind_shape_matrix>" + MATRIX + "</bind_shape_matrix>"
		+ "<source id=\"joints\"><Name_array id=\"joints-array\" count=\"2\">root child</Name_array><technique_common><accessor source=\"#joints-array\" count=\"2\"><param name=\"JOINT\" type=\"name\"/></accessor></technique_common></source>\n"
		+ "<source id=\"binds\"><float_array id=\"binds-array\" count=\"32\">" + MATRIX + " " + MATRIX + "</float_array><technique_common><accessor source=\"#binds-array\" count=\"2\" stride=\"16\"><param name=\"TRANSFORM\" type=\"float4x4\"/></accessor></technique_common></source>\n"
		+ "<source id=\"weights\"><float_array id=\"weights-array\" count=\"1\">1</float_array><technique_common><accessor source=\"#weights-array\" count=\"1\"><param name=\"WEIGHT\" type=\"float\"/></accessor></technique_common></source>\n"
		+ "<joints><input semantic=\"JOINT\" source=\"#joints\"/><input semantic=\"INV_BIND_MATRIX\" source=\"#binds\"/></joints>\n"
		+ "<vertex_weights count=\"3\"><input semantic=\"JOINT\" source=\"#joints\" offset=\"0\"/><input semantic=\"WEIGHT\" source=\"#weights\" offset=\"1\"/><vcount>1 1 1</vcount><v>0 0 1 0 1 0</v></vertex_weights>\n"
		+ "</skin></controller></library_controllers>\n<library_animations><animation id=\"move\">"
		+ "<source id=\"move-in\"><float_array id=\"move-in-array\" count=\"2\">0 1</float_array><technique_common><accessor source=\"#move-in-array\" count=\"2\"><param name=\"TIME\" type=\"float\"/></accessor></technique_common></source>\n"
		+ "<source id=\"move-out\"><float_array id=\"move-out-array\" count=\"32\">" + MATRIX + " " + "1 0 0 1 0 1 0 0 0 0 1 0 0 0 0 1"
		+ "</float_array><technique_common><accessor source=\"#move-out-array\" count=\"2\" stride=\"16\"><param name=\"TRANSFORM\" type=\"float4x4\"/></accessor></technique_common></source>\n"
		+ "<source id=\"move-ip\"><Name_array id=\"move-ip-array\" count=\"2\">LINEAR LINEAR</Name_array><technique_common><accessor source=\"#move-ip-array\" count=\"2\"><param name=\"INTERPOLATION\" type=\"name\"/></accessor></technique_common></source>\n"
		+ "<sampler id=\"move-sampler\"><input semantic=\"INPUT\" source=\"#move-in\"/><input semantic=\"OUTPUT\" source=\"#move-out\"/><input semantic=\"INTERPOLATION\" source=\"#move-ip\"/></sampler>"
		+ "<channel source=\"#move-sampler\" target=\"child/transform\"/></animation></library_animations>\n<library_visual_scenes>")
		.replace("<node id=\"n\" name=\"tri\"><instance_geometry url=\"#tri-mesh\"/></node>", "<node id=\"root\" sid=\"root\" type=\"JOINT\"><matrix sid=\"transform\">" + MATRIX
		+ "</matrix><node id=\"child\" sid=\"child\" type=\"JOINT\"><matrix sid=\"transform\">" + MATRIX + "</matrix></node></node>"
		+ "<node id=\"n\" name=\"tri\"><instance_controller url=\"#skin\"><skeleton>#root</skeleton></instance_controller></node>");

	@Test
	public void daeSkinKeepsTheKeysWhenARootJointHasNone () throws Exception {
		// vertex_weights pairs joint and weight indices: vertex 0 goes to root and vertices 1 and
		// 2 to child, each at weight 1. The child's key at 1 s carries translation x 1, which is
		// read back below.
		final Model model = read(dir.getRoot(), "skin.dae", SKINNED_DAE.getBytes(), true);
		// Of the two animations, the one at index 1 holds the skeleton motion checked below.
		assertEquals(2, model.getNumAnimations());
		final JointMotion motion = model.skeleton.getMotion(model.getAnimation(1).skeletonMotion);
		final Transform child = new Transform();
		motion.joints[motion.indexOf("child")].keys.getValue(child, 1f);
		assertEquals(1f, child.getPosition(new Vec3()).x, 1e-6f);
	}
	@Test
	public void kmzReadsTheColladaModelItsKmlLinks () throws Exception {
		final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// Closing the ZipOutputStream finishes the archive before its bytes are taken.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("doc.kml"));
			zip.write("<kml><Document><Placemark><Model><Link><href>models/tri.dae</href></Link></Model></Placemark></Document></kml>".getBytes());
			zip.putNextEntry(new java.util.zip.ZipEntry("models/tri.dae"));
			zip.write(DAE.getBytes());
		}
		// The triangle counted here comes from models/tri.dae, the file that doc.kml links.
		assertEquals(1, faces(read(dir.getRoot(), "tri.kmz", bytes.toByteArray(), false).getMeshes()));
	}
	/** FORM LWO2: a layer, three points and one triangle (big-endian). */
	public static byte[] lwo () {
		// FORM header 12, LAYR chunk 8 + 18, PNTS 8 + 36, POLS 8 + 12; ByteBuffer's default order
		// is big-endian.
		final ByteBuffer b = ByteBuffer.allocate(12 + 26 + 44 + 20);
		// FORM's size counts everything after its own 8 bytes.
		b.put("FORM".getBytes()).putInt(b.capacity() - 8).put("LWO2".getBytes());
		// LAYR body: number, flags, a pivot of three floats and two zero bytes, 18 bytes in all.
		b.put("LAYR".getBytes()).putInt(18).putShort((short)0).putShort((short)0).putFloat(0).putFloat(0).putFloat(0).putShort((short)0);
		b.put("PNTS".getBytes()).putInt(36).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0);
		// POLS body: type FACE, then one polygon of 3 vertices with indices 0, 1, 2, for 4 + 2 + 6
		// = 12 bytes.
		b.put("POLS".getBytes()).putInt(12).put("FACE".getBytes()).putShort((short)3).putShort((short)0).putShort((short)1).putShort((short)2);
		return b.array();
	}

	@Test
	public void lwoPolygonsBecomeAMesh () throws Exception {
		assertEquals(1, faces(read(dir.getRoot(), "tri.lwo", lwo(), false).getMeshes()));
	}
	@Test
	public void md3CharacterLinksItsPartsAndSwitchesAnimations () throws Exception {
		final File root = dir.getRoot();
		// lower carries tag_torso and upper tag_head; the head's tag_none names no part, and the
		// test expects the head as upper's child.
		Files.write(new File(root, "hero_lower.md3").toPath(), md3("tag_torso"));
		Files.write(new File(root, "hero_upper.md3").toPath(), md3("tag_head"));
		Files.write(new File(root, "hero_head.md3").toPath(), md3("tag_none"));
		// Each skin file maps surface body to models/<part>.tga, whose base name becomes the
		// surface's material key.
		for (String part : new String[] {"lower", "upper", "head"})
			Files.write(new File(root, "hero_" + part + ".skin").toPath(), ("body,models/" + part + ".tga\n").getBytes());
		final StringBuilder cfg = new StringBuilder("sex m\n");
		// One clip line per Md3Animation value, each starting at its own frame i.
		for (int i = 0; i < com.ixledex.model.reader.md3.Md3Animation.values().length; i++)
			cfg.append(i).append(" 1 1 15 // clip\n");
		Files.write(new File(root, "hero_animation.cfg").toPath(), cfg.toString().getBytes());
		final ModelReaderSettings settings = new ModelReaderSettings();
		// No hero.md3 is written; with character set, the parts are read from the hero_ files
		// beside that path.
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
		// The head is linked under the upper part through the upper part's tag_head.
		assertEquals(com.ixledex.model.reader.md3.Md3Animation.getHead(model), upper.getChilds().get(0));
		assertEquals(true, com.ixledex.model.reader.md3.Md3Animation.setLegsAnimation(model, com.ixledex.model.reader.md3.Md3Animation.LEGS_RUN));
		// Setting the torso to a legs clip returns false.
		assertEquals(false, com.ixledex.model.reader.md3.Md3Animation.setTorsoAnimation(model, com.ixledex.model.reader.md3.Md3Animation.LEGS_RUN));
	}

	/** Binary FBX: node(...) writes a node's header and properties, end() its children's null record and end offset. */
	static final class Fbx {
		/**
		 * Each fixture must fit in 8192 bytes.
		 */
		final ByteBuffer b = le(8192);
		/**
		 * Stack of open nodes, each {start of its record, end of its properties}, popped by end.
		 */
		final java.util.ArrayDeque<int[]> open = new java.util.ArrayDeque<int[]>();
		/**
		 * Offsets and counts are 8 bytes wide from version 7500 on, 4 bytes below it.
		 */
		final boolean wide;

		Fbx (int version) {
			// The 23-byte signature, one byte per char in ISO-8859-1, is followed by the version,
			// so the first record starts at 27.
			b.put("Kaydara FBX Binary  \0\u001a\0".getBytes(StandardCharsets.ISO_8859_1)).putInt(version);
			wide = version >= 7500;
		}

		/**
		 * An absolute put writes a header field without moving the position.
		 */
		void offset (int at, long value) {
			if (wide)
				b.putLong(at, value);
			else
				b.putInt(at, (int)value);
		}

		Fbx node (String name, Object... properties) {
			// Record header: end offset, property count and property-list length, each size bytes
			// wide, then a name-length byte and the name.
			final int start = b.position(), size = wide ? 8 : 4;
			// The three fields are skipped here and filled in once the properties are written.
			b.position(start + 3 * size).put((byte)name.length()).put(name.getBytes(StandardCharsets.ISO_8859_1));
			final int list = b.position();
			for (Object p : properties) {
				if (p instanceof String)
					b.put((byte)'S').putInt(((String)p).length()).put(((String)p).getBytes(StandardCharsets.ISO_8859_1));
				else if (p instanceof Long)
					b.put((byte)'L').putLong((Long)p);
				else if (p instanceof Integer)
					b.put((byte)'I').putInt((Integer)p);
				else if (p instanceof Double)
					b.put((byte)'D').putDouble((Double)p);
				else if (p instanceof Character)
					b.put((byte)'C').put((byte)(char)(Character)p);
				else if (p instanceof int[]) {
					// Arrays store a count, encoding 0 (uncompressed) and the byte length, then
					// the values.
					b.put((byte)'i').putInt(((int[])p).length).putInt(0).putInt(((int[])p).length * 4);
					for (int v : (int[])p)
						b.putInt(v);
				}
				else {
					// For long[], a zero-filled double[] only supplies the length; the values
					// written come from the long array.
					final boolean longs = p instanceof long[];
					final double[] a = longs ? new double[((long[])p).length] : (double[])p;
					b.put((byte)(longs ? 'l' : 'd')).putInt(a.length).putInt(0).putInt(a.length * 8);
					for (int i = 0; i < a.length; i++)
						if (longs)
							b.putLong(((long[])p)[i]);
						else
							b.putDouble(a[i]);
				}
			}
			// Count and list length are known only after the loop.
			offset(start + size, properties.length);
			offset(start + 2 * size, b.position() - list);
			// end compares its position with node[1] to tell whether children were written.
			open.push(new int[] {start, b.position()});
			return this;
		}

		/**
		 * Closes the most recent open node; calls must pair with node() like brackets, so children
		 * close before their parent.
		 */
		Fbx end () {
			final int[] node = open.pop();
			// A node with children needs a closing null record: 13 bytes (three 4-byte fields and
			// a name length) or 25 bytes with 8-byte fields.
			if (b.position() > node[1])
				b.put(new byte[wide ? 25 : 13]);
			// The end offset is absolute: the position after the record and its children.
			offset(node[0], b.position());
			return this;
		}
	}

	/**
	 * Ticks of the fixtures' 1 s keys; the test expects key times of ticks / 1e9.
	 */
	static final long SECOND = 46186158000L;

	/**
	 * A textured red quad skinned to two bones, Hip and its child Knee, whose X position has keys at 0 and 1 s, its Y at 0 and 2 s.
	 * The Knee rests kneeY above the Hip and is bound one above it (its cluster's TransformLink), the mesh at the origin (Transform).
	 */
	static byte[] fbx (int version, double kneeY) {
		final Fbx f = new Fbx(version);
		// Objects stays open until the f.end() that starts Connections.
		f.node("FBXHeaderExtension").node("FBXVersion", version).end().end().node("Objects");
		// Each name carries its class after a \0\1 separator. Geometry 2 stays open for its
		// vertex, polygon and layer children.
		f.node("Model", 1L, "Quad\0\1Model", "Mesh").end().node("Geometry", 2L, "Quad\0\1Geometry", "Mesh");
		// The -4 ends the polygon: a last index i is stored as ~i, here ~3, making one quad of
		// vertices 0 to 3.
		f.node("Vertices", new double[] {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0}).end().node("PolygonVertexIndex", new int[] {0, 1, 2, -4}).end();
		f.node("LayerElementUV", 0).node("UV", new double[] {0, 0, 1, 0, 1, 1, 0, 1}).end().node("UVIndex", new int[] {0, 1, 2, 3}).end().end();
		// The third end closes Geometry 2.
		f.node("LayerElementMaterial", 0).node("Materials", new int[] {0}).end().end().end();
		// Material 3 is pure red, so its diffuse components add up to 1.
		f.node("Material", 3L, "Red\0\1Material", "").node("Properties70").node("P", "DiffuseColor", "Color", "", "A", 1.0, 0.0, 0.0).end().end().end();
		// Both paths reduce to the file name brick.png, asserted below.
		f.node("Texture", 4L, "Brick\0\1Texture", "").node("FileName", "C:\\art\\brick.png").end().node("RelativeFilename", "art\\brick.png").end().end();
		// LimbNode models Hip 5 and Knee 6; the Knee rests kneeY above its parent.
		f.node("Model", 5L, "Hip\0\1Model", "LimbNode").end().node("Model", 6L, "Knee\0\1Model", "LimbNode").node("Properties70");
		f.node("P", "Lcl Translation", "Lcl Translation", "", "A", 0.0, kneeY, 0.0).end().end().end();
		f.node("Deformer", 7L, "Skin\0\1Deformer", "Skin").end();
		// Cluster 8 binds vertices 0 and 1 and cluster 9 binds vertices 2 and 3, all at weight 1.
		// TransformLink's translation y is cluster − 8, so the Knee's cluster is bound at y 1.
		for (long cluster = 8; cluster <= 9; cluster++)
			f.node("Deformer", cluster, "\0\1SubDeformer", "Cluster").node("Indexes", new int[] {2 * (int)cluster - 16, 2 * (int)cluster - 15}).end()
				.node("Weights", new double[] {1, 1}).end().node("Transform", new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}).end()
				.node("TransformLink", new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, cluster - 8, 0, 1}).end().end();
		f.node("AnimationStack", 10L, "Walk\0\1AnimStack", "").end().node("AnimationLayer", 11L, "\0\1AnimLayer", "").end();
		f.node("AnimationCurveNode", 12L, "T\0\1AnimCurveNode", "").end();
		// Curve 13 keys 0 → 0 and 1 s → 2; curve 14 keys 0 → 1 and 2 s → 3. At 1 s the second is
		// halfway at 2, giving (2, 2).
		for (long curve = 13; curve <= 14; curve++)
			f.node("AnimationCurve", curve, "\0\1AnimCurve", "").node("KeyTime", new long[] {0, (curve - 12) * SECOND}).end()
				.node("KeyValueFloat", new double[] {curve - 13, curve - 11}).end().end();
		f.end().node("Connections");
		// Child–parent id pairs: the quad and Hip go under root 0, geometry and material under the
		// quad, Knee under Hip, and the skin under the geometry. The clusters go under the skin,
		// Hip and Knee to clusters 8 and 9, the layer under the stack, and curve node 12 under
		// both the layer and the Knee, with curves 13 and 14 under it.
		final long[] c = {1, 0, 2, 1, 3, 1, 5, 0, 6, 5, 7, 2, 8, 7, 9, 7, 5, 8, 6, 9, 11, 10, 12, 11, 12, 6, 13, 12, 14, 12};
		for (int i = 0; i < c.length; i += 2)
			f.node("C", "OO", c[i], c[i + 1]).end();
		// The OP connection ties the texture to the material's DiffuseColor; the last end closes
		// Connections, and the null record ends the top level.
		f.node("C", "OP", 4L, 3L, "DiffuseColor").end().end().b.put(new byte[f.wide ? 25 : 13]);
		// Trims the buffer to the bytes written.
		return java.util.Arrays.copyOf(f.b.array(), f.b.position());
	}

	@Test
	public void fbxNodesBecomeMeshMaterialSkeletonAndAnimation () throws Exception {
		// 32-bit offsets below version 7500, 64-bit from 7500
		for (int version : new int[] {7400, 7500}) {
			// With kneeY 1, the Knee rests where its cluster binds it.
			final Model model = read(dir.getRoot(), "rig.fbx", fbx(version, 1), true);
			// The quad's mesh is the first child of the first mesh.
			final Mesh quad = (Mesh)((Mesh)model.getMeshes().get(0)).getChilds().get(0);
			// The quad is split into two triangles.
			assertEquals(2, quad.getNumFaces());
			// bound where it rests, the skin keeps its vertices where the file puts them
			assertEquals("[Vec3(0.0, 0.0, 0.0), Vec3(0.0, 1.0, 0.0), Vec3(1.0, 0.0, 0.0), Vec3(1.0, 1.0, 0.0)]", corners(model));
			final com.ixledex.material.SurfaceStandard surface = model.getMaterial(0).getSurfaceDefault();
			assertEquals(1f, surface.diffuse.r + surface.diffuse.g + surface.diffuse.b, 0f);
			assertEquals("brick.png", surface.getMapList().get(com.ixledex.material.Map.MapType.Diffuse).getTextureName());
			final JointMotion bind = model.skeleton.getBindPose();
			assertEquals(2, bind.getNumJoints());
			assertEquals(bind.indexOf("Hip"), bind.joints[bind.indexOf("Knee")].getParent());
			// The Knee's bind position is its rest translation.
			assertEquals("Vec3(0.0, 1.0, 0.0)", ((Transform)bind.joints[bind.indexOf("Knee")].keys.getValueAt(0)).getPosition(new Vec3()).toString());
			// key times are the file's ticks / 1e9; at x's last key y is halfway between its keys
			final Animation walk = model.getAnimation("Walk");
			final com.ixledex.animation.KeyFrame knee = model.skeleton.getMotion(walk.skeletonMotion).joints[bind.indexOf("Knee")].keys;
			// The animation ends at the Y curve's last key, 2 s.
			assertEquals(2 * SECOND / 1e9f, walk.end, 0f);
			assertEquals(SECOND / 1e9f, knee.getTimeAt(1), 0f);
			assertEquals("Vec3(2.0, 2.0, 0.0)", ((Transform)knee.getValueAt(1)).getPosition(new Vec3()).toString());
		}
		// resting one above its bind position, the Knee played at 1 s (2, 2) moves its vertices by (2, 2) - (0, 1)
		assertEquals("[Vec3(0.0, 0.0, 0.0), Vec3(1.0, 0.0, 0.0), Vec3(2.0, 2.0, 0.0), Vec3(3.0, 2.0, 0.0)]", played(read(dir.getRoot(), "rest.fbx", fbx(7400, 2), true), SECOND / 1e9f));
		// Cut to 300 bytes, the file ends partway through its records, and reading throws
		// IOException.
		org.junit.Assert.assertThrows(java.io.IOException.class, () -> read(dir.getRoot(), "cut.fbx", java.util.Arrays.copyOf(fbx(7400, 1), 300), true));
		final Model six = read(dir.getRoot(), "lift.fbx", fbx6(), true);
		final com.ixledex.model.VertexData tri = ((GeometryData)((Mesh)six.getMeshes().get(0)).getGeometries().get(0)).getVertices();
		// colours by ColorIndex: blue (byte -1) only at the top
		assertEquals("[Vec3(0.0, 0.0, 0.0) 0, Vec3(0.0, 1.0, 0.0) -1, Vec3(1.0, 0.0, 0.0) 0]", corners(tri.positions, tri.colors));
		// the shape raises the top and adds (1, 0, 0) to one normal
		final com.ixledex.model.VertexData up = tri.morphTargets.getTargetVertexData("Up");
		// Target positions are offsets, so adding the base gives (0, 1, 0) + (0, 0, 1) = (0, 1, 1)
		// for the top.
		up.positions.addScale(tri.positions, 1);
		assertEquals("[Vec3(0.0, 0.0, 0.0), Vec3(0.0, 1.0, 1.0), Vec3(1.0, 0.0, 0.0)]", corners(up.positions, null));
		// The normals stay offsets, and the set merges the two zero offsets into one entry.
		assertEquals("[Vec3(0.0, 0.0, 0.0), Vec3(1.0, 0.0, 0.0)]", corners(up.normals, null));
		assertEquals("brick.png", six.getMaterial(0).getSurfaceDefault().getMapList().get(com.ixledex.material.Map.MapType.Diffuse).getTextureName());
		// a Model's own TypeFlags makes the Hip a joint, Properties60 puts the Knee above it and colours the material
		final JointMotion sixBind = six.skeleton.getBindPose();
		assertEquals(sixBind.indexOf("Hip"), sixBind.joints[sixBind.indexOf("Knee")].getParent());
		assertEquals("Vec3(0.0, 1.0, 0.0)", ((Transform)sixBind.joints[sixBind.indexOf("Knee")].keys.getValueAt(0)).getPosition(new Vec3()).toString());
		final com.ixledex.math.Color3 red = six.getMaterial(0).getSurfaceDefault().diffuse;
		assertEquals("0.2 0.4 0.6", red.r + " " + red.g + " " + red.b);
		// x from its channel's Default, y from its keys
		final com.ixledex.animation.KeyFrame lift = six.skeleton.getMotion(six.getAnimation("Lift").skeletonMotion).joints[sixBind.indexOf("Knee")].keys;
		assertEquals("Vec3(5.0, 2.0, 0.0)", ((Transform)lift.getValueAt(1)).getPosition(new Vec3()).toString());
	}

	/**
	 * FBX 6, linked by name: a red triangle with a blue top, its texture linked to the model, a shape raising its top, and a take
	 * moving the Knee (a cluster's bone) to x 5 by default and y 0 to 2 by keys.
	 */
	static byte[] fbx6 () {
		// Version 6100 uses 4-byte fields and 13-byte null records.
		final Fbx f = new Fbx(6100);
		// At this version the Model holds its own geometry.
		f.node("Objects").node("Model", "Tri\0\1Model", "Mesh").node("Vertices", new double[] {0, 0, 0, 1, 0, 0, 0, 1, 0}).end();
		// The -3 (~2) closes the triangle. Colors holds two RGBA entries, red then blue.
		f.node("PolygonVertexIndex", new int[] {0, 1, -3}).end().node("LayerElementColor", 0).node("Colors", new double[] {1, 0, 0, 1, 0, 0, 1, 1}).end();
		// ColorIndex gives red to vertices 0 and 1 and blue to vertex 2, the top.
		f.node("ColorIndex", new int[] {0, 0, 1}).end().end().node("LayerElementTexture", 0).node("TextureId", new int[] {0}).end().end();
		f.node("LayerElementMaterial", 0).node("Materials", new int[] {0}).end().end();
		// Shape Up moves only vertex 2, by (0, 0, 1), and offsets its normal by (1, 0, 0).
		f.node("LayerElementNormal", 0).node("Normals", new double[] {0, 0, 1, 0, 0, 1, 0, 0, 1}).end().end().node("Shape", "Up");
		f.node("Indexes", new int[] {2}).end().node("Vertices", new double[] {0, 0, 1}).end().node("Normals", new double[] {1, 0, 0}).end().end().end();
		f.node("Texture", "Brick\0\1Texture", "").node("FileName", "brick.png").end().end();
		// The Knee is a Limb flagged Skeleton, set 1 above the Hip by its Lcl Translation.
		f.node("Model", "Knee\0\1Model", "Limb").node("TypeFlags", "Skeleton").end().node("Properties60");
		f.node("Property", "Lcl Translation", "Lcl Translation", "A+", 0.0, 1.0, 0.0).end().end().end().node("Model", "Hip\0\1Model", "Limb");
		f.node("TypeFlags", "Skeleton").end().end().node("Material", "Red\0\1Material", "").node("Properties60");
		// The cluster Bend has no children; the final end closes Objects.
		f.node("Property", "DiffuseColor", "ColorRGB", "", 0.2, 0.4, 0.6).end().end().end().node("Deformer", "Bend\0\1SubDeformer", "Cluster").end().end();
		f.node("Relations").node("Model", "Knee\0\1Model", "Limb").end().end().node("Connections");
		// Connections name their objects and list the child before the parent: texture and
		// material go to the triangle, and the Knee goes to the cluster and under the Hip.
		f.node("Connect", "OO", "Brick\0\1Texture", "Tri\0\1Model").end().node("Connect", "OO", "Knee\0\1Model", "Bend\0\1SubDeformer").end();
		f.node("Connect", "OO", "Knee\0\1Model", "Hip\0\1Model").end().node("Connect", "OO", "Red\0\1Material", "Tri\0\1Model").end().end();
		f.node("Takes").node("Current", "Lift").end().node("Take", "Lift").node("FileName", "Lift.tak").end().node("Model", "Knee\0\1Model");
		// Channel X carries only a Default of 5; Y carries two keys.
		f.node("Channel", "Transform").node("Channel", "T").node("Channel", "X").node("Default", 5.0).end().end().node("Channel", "Y");
		// Each key is a tick time, a value and 'L': 0 → 0 and 1 s → 2. The seven trailing ends
		// close Key up through Takes.
		f.node("KeyCount", 2).end().node("Key", 0L, 0.0, 'L', SECOND, 2.0, 'L').end().end().end().end().end().end().end();
		// A 13-byte null record ends the top level.
		f.b.put(new byte[13]);
		return java.util.Arrays.copyOf(f.b.array(), f.b.position());
	}

	/** The sorted positions of the FBX quad played at the time: each the sum of its weights x its joints' skin matrices x its position. */
	static String played (Model model, float seconds) {
		// The first update runs with the animation set and the second after the graph's key time
		// is moved, so the skin matrices reflect that time.
		model.getAnimationContext().setAnimation(model.getAnimation("Walk"));
		model.update(0);
		model.getAnimationContext().getAnimGraph().setKeyFrameTime(seconds);
		model.update(0);
		final com.ixledex.model.VertexData vertices = ((GeometryData)((Mesh)((Mesh)model.getMeshes().get(0)).getChilds().get(0)).getGeometries().get(0)).getVertices();
		final com.ixledex.math.Vec3Array positions = new com.ixledex.math.Vec3Array(vertices.positions.length);
		for (int i = 0; i < positions.length; i++) {
			final com.ixledex.model.SkinVertex skin = vertices.skin.skinVertices.get(i);
			final Vec3 sum = new Vec3();
			for (int j = 0; j < skin.ids.length; j++)
				sum.add(model.skinMatrices[skin.ids[j]].multiply(new Vec3(), vertices.positions.get(i, new Vec3())).multiply(skin.weights[j]));
			positions.set(i, sum);
		}
		return corners(positions, null);
	}

	/** The sorted positions of the FBX quad. */
	static String corners (Model model) {
		return corners(((GeometryData)((Mesh)((Mesh)model.getMeshes().get(0)).getChilds().get(0)).getGeometries().get(0)).getVertices().positions, null);
	}

	/** The sorted positions, each followed by the blue byte of its colour when there are colours. */
	static String corners (com.ixledex.math.Vec3Array positions, com.ixledex.math.VecByteArray colors) {
		// A TreeSet of strings sorts the entries and merges duplicates, so the output doesn't
		// depend on vertex order.
		final java.util.TreeSet<String> corners = new java.util.TreeSet<String>();
		for (int i = 0; i < positions.length; i++)
			corners.add(positions.get(i, new Vec3()) + (colors == null ? "" : " " + colors.get(i, new byte[4])[2]));
		return corners.toString();
	}
}

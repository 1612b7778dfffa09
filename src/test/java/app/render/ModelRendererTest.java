/*
 * Drives the engine's renderer against a recording GL, Robolectric's Android GLES and two GLES20
 * shadows, checking batch, index and vertex counts, the blend and depth state set before a draw,
 * and the pose in which skinned and morphed models are drawn. start prepares a model for direct
 * renders, batches renders it once with fresh statistics, and play runs a game screen through
 * SceneTarget_android until both of its models draw. ShadowGLES20Shaders keeps static state across
 * calls and recomputes each draw's positions from the shader declarations, vertex pointers and
 * uniforms it was given, for drawsInAnimatedPose to compare with the models' own animation state.
 * Tests that start the renderer end it in a finally block, so a failed assertion still ends it.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyRange;
import com.ixledex.gamekit.Game;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.GameScreen;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.io.Stream;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.ReadersTest;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.RecordingGL;
import com.ixledex.opengl.android.AndroidGL;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.Scene;
import com.ixledex.scene.target.android.SceneTarget_android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLES20;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ModelRendererTest
{
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	/**
	 * take returns the calls recorded so far as strings such as glEnable(3042); the tests call it
	 * once to drop earlier calls and again after a render.
	 */
	private final RecordingGL rec = new RecordingGL(30, 0);
	private final IGL gl = rec.gl;
	/**
	 * The renderer every test here starts and ends; its stats and current context are read after
	 * each render.
	 */
	private final Renderer renderer = IxleDex.get().getRenderer();

	/** Reads the model, lets its surface shader load and starts the renderer on the context. */
	private Model start(final IGL gl, final ModelReaderSettings settings) throws Exception
	{
		final AssetManager assets = AssetManager.create();
		final Model model = IxleDex.get().read(assets, settings);
		assets.loadShaders(model);
		// Waits at most five seconds, polling every 10 ms, for the asset manager's loading to
		// finish, and goes on after that regardless.
		final long end = System.currentTimeMillis() + 5000;
		while (assets.isWorking() && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		// The API gives only the GL; direct renders need no scene target.
		renderer.start(new IGLApi()
		{
			public IGL getGL() { return gl; }
			public ISceneTarget getSceneTarget() { return null; }
		});
		gl.getGLc().getModelview().push();
		// The first frame picks the surface's shader, which is loaded before the next one
		renderer.render(model, new RenderOptions());
		assets.shaders.load(gl);
		return model;
	}

	private Model startWithCube() throws Exception
	{
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream("src/main/assets/engine/cube.ase");
		return start(gl, settings);
	}

	/**
	 * Writes data under fileName in the temporary folder and returns animated settings that read
	 * it; callers also take the stream of a second call as an animation stream.
	 */
	private ModelReaderSettings animated(String fileName, byte[] data) throws Exception
	{
		final File file = new File(dir.getRoot(), fileName);
		Files.write(file.toPath(), data);
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.getPath());
		settings.animated = true;
		return settings;
	}

	/**
	 * Renders the model once in renderMode; the stats are reset first, so the batches returned,
	 * and the indices and vertices read after, count this render alone.
	 */
	private int batches(Model model, int renderMode)
	{
		final RenderOptions options = new RenderOptions();
		options.setRenderMode(renderMode);
		renderer.stats.reset();
		renderer.render(model, options);
		return renderer.stats.getNumBatches();
	}

	@Test
	public void modelIsDrawnInOneBatch() throws Exception
	{
		try
		{
			final Model model = startWithCube();
			// 36 indices: six faces of two triangles, three indices each.
			assertEquals(1, batches(model, RenderOptions.Solid));
			assertEquals(36, renderer.stats.getNumIndices());
		}
		finally
		{
			renderer.end();
		}
	}

	@Test
	public void renderModeChoosesThePasses() throws Exception
	{
		try
		{
			final Model model = startWithCube();
			// The wired bounding volume comes on top of the solid draw; the transparent mode
			// draws once, blended
			assertEquals(2, batches(model, RenderOptions.Solid | RenderOptions.BVWired));
			// Transparent alone draws the cube only once, and that batch counts as transparent.
			assertEquals(1, batches(model, RenderOptions.Transparent));
			assertEquals(1, renderer.stats.getNumBatchesTransparent());
		}
		finally
		{
			renderer.end();
		}
	}

	@Test
	public void transparentSurfaceIsDrawnBlendedWithoutDepthWrites() throws Exception
	{
		try
		{
			final Model model = startWithCube();
			// Half transparency moves the surface into the transparent pass even in the solid
			// mode.
			model.getMaterial(0).getSurfaceDefault().setTransparency(0.5f);
			// Drops the calls of start, so the next take holds just this render.
			rec.take();
			assertEquals(1, batches(model, RenderOptions.Solid));
			assertEquals(1, renderer.transparentCount);
			assertEquals(1, renderer.stats.getNumBatchesTransparent());
			// the last blend and depth-mask calls before the draw
			final List<String> calls = rec.take();
			// Calls before the first draw; lastIndexOf gives -1 for a missing call, so 3042
			// (GL_BLEND) must be enabled at least once and after its last disable, and the depth
			// mask must be set false after its last true.
			final List<String> before = calls.subList(0, calls.indexOf(calls.stream().filter(c -> c.startsWith("glDrawElements")).findFirst().get()));
			assertTrue(calls.toString(), before.lastIndexOf("glEnable(3042)") > before.lastIndexOf("glDisable(3042)")
				&& before.lastIndexOf("glDepthMask(false)") > before.lastIndexOf("glDepthMask(true)"));
		}
		finally
		{
			renderer.end();
		}
	}

	@Test
	public void modelIsDrawnWithDepthTestOn() throws Exception
	{
		try
		{
			rec.take();
			final Model model = startWithCube();
			assertEquals(1, batches(model, RenderOptions.Solid));
			// the last depth-test call before the draw, counting the renderer's start
			final List<String> calls = rec.take();
			// Walks back from the end to the last glDrawElements; get(-1) throws if no draw was
			// recorded.
			int draw = calls.size();
			while (!calls.get(--draw).startsWith("glDrawElements")) ;
			final List<String> before = calls.subList(0, draw);
			// 2929 is GL_DEPTH_TEST.
			assertTrue(calls.toString(), before.lastIndexOf("glEnable(2929)") > before.lastIndexOf("glDisable(2929)"));
		}
		finally
		{
			renderer.end();
		}
	}

	/** A triangle skinned to one joint, without a skinning shader; the morphed model is a two-frame MD2. */
	private static final String MD5MESH = "MD5Version 10\nnumJoints 1\nnumMeshes 1\n"
		+ "joints {\n\t\"origin\"\t-1 ( 0 0 0 ) ( 0 0 0 )\n}\nmesh {\n\tshader \"skin\"\n\tnumverts 3\n"
		+ "\tvert 0 ( 0 0 ) 0 1\n\tvert 1 ( 1 0 ) 1 1\n\tvert 2 ( 0 1 ) 2 1\n\tnumtris 1\n\ttri 0 0 1 2\n\tnumweights 3\n"
		+ "\tweight 0 0 1.0 ( 0 0 0 )\n\tweight 1 0 1.0 ( 1 0 0 )\n\tweight 2 0 1.0 ( 0 1 0 )\n}\n";

	/** Buffer names, which Robolectric's GLES20 doesn't give and a device does. */
	@Implements(GLES20.class)
	public static class ShadowGLES20Buffers extends ShadowGLES20
	{
		/**
		 * Counts up across every call and test, so each name is handed out once and none is 0.
		 */
		private static int lastName;

		@Implementation
		protected static void glGenBuffers(int n, int[] buffers, int offset)
		{
			for (int i = 0; i < n; i++)
				buffers[offset + i] = ++lastName;
		}
	}

	@Test
	@Config(shadows = ShadowGLES20Buffers.class)
	public void skinnedAndMorphedModelsDrawUnderEs2AndEs3() throws Exception
	{
		// The same two models, read anew, are drawn on an ES 2.0 and an ES 3.0 context, each
		// started and ended on its own.
		for (int version : new int[] { 20, 30 })
		{
			final ModelReaderSettings skinned = animated("walk.md5mesh", MD5MESH.getBytes());
			// The MD5 animation is written beside the mesh; only its stream is kept.
			skinned.animationStream = animated("walk.md5anim", ReadersTest.MD5ANIM.getBytes()).stream;
			final ModelReaderSettings morphed = animated("tri.md2", ReadersTest.md2());
			morphed.textureStream = new Stream(new File(dir.getRoot(), "tri.png").getPath());
			for (ModelReaderSettings settings : new ModelReaderSettings[] { skinned, morphed })
			{
				final Model model = start(new AndroidGL(version), settings);
				try
				{
					assertEquals(1, batches(model, RenderOptions.Solid));
					// Each model is one triangle, so three vertices.
					assertEquals(3, renderer.stats.getNumVertices());
				}
				finally
				{
					renderer.end();
				}
			}
		}
	}

	/**
	 * Kept so tests can draw more frames after play returns.
	 */
	private SceneTarget_android target;

	/**
	 * Starts a game screen holding the models through SceneTarget_android on ES 3.0, as an app does, and draws
	 * frames until both models are drawn; the MD2 gets a texture stream so that it has a material.
	 */
	private Game play(ModelReaderSettings[] settings, ModelInstance[] instances) throws Exception
	{
		settings[1].textureStream = new Stream(new File(dir.getRoot(), "tri.png").getPath());
		final ConfigurationInfo info = new ConfigurationInfo();
		// The device reports ES 3.0 in reqGlEsVersion's form, the major version in the high 16
		// bits and the minor in the low.
		info.reqGlEsVersion = 0x30000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
			.setDeviceConfigurationInfo(info);
		target = new SceneTarget_android(RuntimeEnvironment.getApplication());
		final Scene scene = new Scene(target);
		final Game game = new Game(scene, null);
		// The screen's setup loads each model asynchronously into its instance, gives each its own
		// game object and places a camera 40 units along z.
		game.setScreen(new GameScreen("animated", s -> {
			for (int i = 0; i < 2; i++)
			{
				instances[i].instanciate(((GameScreen) s).getAssets().loadModelAsync(settings[i]));
				final GameObject object = new GameObject();
				object.addComponent(new ModelComponent(instances[i]));
				((GameScreen) s).add(object);
			}
			final GameObject camera = new GameObject();
			final Transform transform = new Transform();
			transform.setPosition(new Vec3(0f, 0f, 40f));
			camera.setTransform(transform);
			camera.addComponent(new CameraComponent());
			((GameScreen) s).add(camera);
		}));
		// Runs the GL thread's callbacks by hand: init, surface creation and a 640 by 480 surface.
		target.init(scene, null, null);
		target.onSurfaceCreated(null, null);
		target.onSurfaceChanged(null, 640, 480);
		// Draws a frame every 10 ms until one frame has both models' batches or five seconds pass;
		// the stats are reset first, so each count is that frame's.
		final long end = System.currentTimeMillis() + 5000;
		do
		{
			Thread.sleep(10);
			renderer.stats.reset();
			target.onDrawFrame(null);
		}
		while (renderer.stats.getNumBatches() < 2 && System.currentTimeMillis() < end);
		return game;
	}

	/**
	 * The GL thread's part of the engine's start on Robolectric's GLES, which gives no buffer names:
	 * the vertices are drawn from client memory.
	 */
	@Test
	public void skinnedAndMorphedModelsInAGameScreenDrawOnEveryFrame() throws Exception
	{
		final ModelReaderSettings[] settings = { animated("walk.md5mesh", MD5MESH.getBytes()), animated("tri.md2", ReadersTest.md2()) };
		final ModelInstance[] instances = { new ModelInstance(), new ModelInstance() };
		final Game game = play(settings, instances);
		for (int frame = 0; frame < 3; frame++)
		{
			// Two triangles, one batch and three vertices each.
			assertEquals(2, renderer.stats.getNumBatches());
			assertEquals(6, renderer.stats.getNumVertices());
			// the skin in its bind pose, the morph between its frames: (0, 10, 0) and (0, 15, 0)
			final float[][] positions = new float[2][9];
			final GeometryData[] geometries = new GeometryData[2];
			for (int i = 0; i < 2; i++)
			{
				// Reads back the first geometry's positions from the vertex buffer the renderer
				// filled: nine floats, the x, y and z of three vertices.
				geometries[i] = instances[i].getInternalModelIfLoaded().getMeshes().get(0).getGeometries().get(0);
				final VertexBuffer buffer = geometries[i].rendererData.attribBuffer;
				buffer.floatViewFrom(buffer.positionLocation).get(positions[i]);
			}
			assertArrayEquals(new float[] { 0, 0, 0, 0, 1, 0, 1, 0, 0 }, positions[0], 1e-6f);
			// Index 4 is the second vertex's y: 10 at the first MD2 frame and 15 at the second, so
			// at t 0.4 it is 12.
			assertEquals(10 + 5 * geometries[1].getVertexDataRange().getT(), positions[1][4], 1e-4f);
			// Sleeps so time passes between frames, then resets the stats so the next iteration
			// checks the new frame alone.
			Thread.sleep(10);
			renderer.stats.reset();
			target.onDrawFrame(null);
		}
		// each frame ended the renderer, which the next screen starts again
		game.setScreen(new GameScreen("next", s -> {}));
		target.onDrawFrame(null);
		// After the switch, the frame leaves no context current.
		assertEquals(null, renderer.getCurrentContext());
	}

	/** Two feet vertices weighted to the foot joint, which the animation moves 10 units a second along y. */
	private static final String FEET_MD5MESH = "MD5Version 10\nnumJoints 2\nnumMeshes 1\n"
		+ "joints {\n\t\"origin\"\t-1 ( 0 0 0 ) ( 0 0 0 )\n\t\"foot\"\t0 ( 4 0 0 ) ( 0 0 0 )\n}\nmesh {\n\tshader \"skin\"\n\tnumverts 3\n"
		+ "\tvert 0 ( 0 0 ) 0 1\n\tvert 1 ( 1 0 ) 1 1\n\tvert 2 ( 0 1 ) 2 1\n\tnumtris 1\n\ttri 0 0 1 2\n\tnumweights 3\n"
		+ "\tweight 0 0 1.0 ( 0 0 0 )\n\tweight 1 1 1.0 ( 0 0 0 )\n\tweight 2 1 1.0 ( 0 1 0 )\n}\n";

	/**
	 * One frame a second over two frames; the foot's flag 2 animates its y from the one animated
	 * component, 0 in frame 0 and 10 in frame 1, so its vertices rise 10 units a second from (4,
	 * 0, 0) and (4, 1, 0).
	 */
	private static final String FEET_MD5ANIM = "MD5Version 10\ncommandline \"\"\n\nnumFrames 2\nnumJoints 2\nframeRate 1\nnumAnimatedComponents 1\n\n"
		+ "hierarchy {\n\t\"origin\"\t-1 0 0\t//\n\t\"foot\"\t0 2 0\t// origin\n}\n\nbounds {\n\t( 0 0 0 ) ( 4 1 0 )\n\t( 0 0 0 ) ( 4 11 0 )\n}\n\n"
		+ "baseframe {\n\t( 0 0 0 ) ( 0 0 0 )\n\t( 4 0 0 ) ( 0 0 0 )\n}\n\nframe 0 {\n\t0\n}\n\nframe 1 {\n\t10\n}\n";

	/**
	 * A device's answers to a program's attribute and uniform queries, from the declarations that its sources keep under
	 * their #define and #ifdef lines (Robolectric's GLES reports none). Each indexed draw adds to drawn the positions that
	 * the bound vertex, vertex2, skinIDs and skinWeights attributes and the t and skinMatrices uniforms give, as the
	 * engine's shader computes them.
	 */
	@Implements(GLES20.class)
	public static class ShadowGLES20Shaders extends ShadowGLES20
	{
		/**
		 * GLSL type names to the GL type enums that the active attribute and uniform queries
		 * report, such as 5126 for float and 35676 for mat4.
		 */
		private static final Map<String, Integer> TYPES = Map.of("float", 5126, "vec2", 35664, "vec3", 35665, "vec4", 35666,
			"int", 5124, "mat3", 35675, "mat4", 35676, "sampler2D", 35678, "samplerCube", 35680);
		/**
		 * Each shader's source text, parsed when the shader is attached.
		 */
		private static final Map<Integer, String> sources = new HashMap<Integer, String>();
		/** each program's active attributes and uniforms: type, name and array size */
		private static final Map<Integer, List<String[]>> attributes = new HashMap<>(), uniforms = new HashMap<>();
		/** each attribute location's size, type, normalized, stride, buffer and position */
		private static final Map<Integer, Object[]> pointers = new HashMap<Integer, Object[]>();
		/**
		 * Each uniform location's last values, set by glUniform1f and glUniformMatrix4fv.
		 */
		private static final Map<Integer, float[]> values = new HashMap<Integer, float[]>();
		/**
		 * The program in use, whose declarations read and glDrawElements look up.
		 */
		private static int program;
		/** the positions of each draw, under "skin" when its program skins, "morph" when it morphs */
		static final Map<String, float[]> drawn = new HashMap<String, float[]>();
		/** whether buffers get names, as on a device; each named buffer's data and the enabled attribute locations */
		static boolean named;
		/**
		 * lastName counts up for named buffers; arrayBuffer and elementBuffer are the buffers
		 * bound to each target.
		 */
		private static int lastName, arrayBuffer, elementBuffer;
		private static final Map<Integer, ByteBuffer> stores = new HashMap<Integer, ByteBuffer>();
		private static final Set<Integer> enabled = new HashSet<Integer>();

		@Implementation
		protected static void glGenBuffers(int n, int[] buffers, int offset)
		{
			// Without named, the array is left as given, and the engine then draws from client
			// memory.
			for (int i = 0; named && i < n; i++)
				buffers[offset + i] = ++lastName;
		}

		@Implementation
		protected static void glBindBuffer(int target, int buffer)
		{
			// Every target other than the array buffer is taken as the element buffer.
			if (target == IGL.GL_ARRAY_BUFFER)
				arrayBuffer = buffer;
			else
				elementBuffer = buffer;
		}

		@Implementation
		protected static void glBufferData(int target, int size, Buffer data, int usage)
		{
			// Copies data from its position through a duplicate, leaving the caller's buffer as it
			// was, and rewinds the store; data must be a ByteBuffer when given, and with null the
			// store is size zeroed bytes.
			final ByteBuffer store = ByteBuffer.allocate(size).order(java.nio.ByteOrder.nativeOrder());
			if (data != null)
				store.put(((ByteBuffer) data).duplicate()).clear();
			stores.put(target == IGL.GL_ARRAY_BUFFER ? arrayBuffer : elementBuffer, store);
		}

		@Implementation
		protected static void glEnableVertexAttribArray(int location)
		{
			enabled.add(location);
		}

		@Implementation
		protected static void glDisableVertexAttribArray(int location)
		{
			enabled.remove(location);
		}

		@Implementation
		protected static void glShaderSource(int shader, String source)
		{
			sources.put(shader, source);
		}

		@Implementation
		protected static void glAttachShader(int program, int shader)
		{
			// A small preprocessor: active holds one flag per open #ifdef or #ifndef on top of the
			// outermost true, and only active #define, attribute and uniform lines count; #else
			// replaces the branch's flag by its negation, which stays off when the enclosing block
			// is off.
			final Set<String> defines = new HashSet<String>();
			final ArrayDeque<Boolean> active = new ArrayDeque<Boolean>(List.of(true));
			for (String line : sources.get(shader).split("\n"))
			{
				// Brackets and semicolons become spaces, so uniform mat4 skinMatrices[32]; splits
				// into uniform, mat4, skinMatrices and 32.
				final String[] w = line.trim().replaceAll("[;\\[\\]]", " ").split("\\s+");
				if (w[0].equals("#define") && active.peek())
					defines.add(w[1]);
				else if (w[0].equals("#ifdef") || w[0].equals("#ifndef"))
					active.push(active.peek() && defines.contains(w[1]) == w[0].equals("#ifdef"));
				else if (w[0].equals("#else"))
					active.push(!active.pop() && active.peek());
				else if (w[0].equals("#endif"))
					active.pop();
				else if ((w[0].equals("attribute") || w[0].equals("uniform")) && active.peek())
				{
					// A trailing number is the array size; the type and name are the two words
					// before it, or the last two, so a precision word in between is skipped:
					// attribute highp vec4 vertex; gives vec4, vertex and size 1.
					final boolean array = w[w.length - 1].matches("\\d+");
					final int n = w.length - (array ? 1 : 0);
					(w[0].equals("uniform") ? uniforms : attributes).computeIfAbsent(program, p -> new ArrayList<String[]>())
						.add(new String[] { w[n - 2], w[n - 1], array ? w[w.length - 1] : "1" });
				}
			}
		}

		@Implementation
		protected static void glGetProgramiv(int program, int pname, int[] params, int offset)
		{
			// 35721 and 35722 are GL_ACTIVE_ATTRIBUTES and GL_ACTIVE_ATTRIBUTE_MAX_LENGTH, 35718
			// and 35719 the uniform ones; a program without declarations reports none.
			final List<String[]> list = (pname == 35721 || pname == 35722 ? attributes : uniforms).getOrDefault(program, List.of());
			// The longest name plus 4 leaves room for the [0] that describe adds to arrays and the
			// terminating zero: skinMatrices, 12 letters, reports 16. Other queries go to
			// Robolectric's shadow.
			if (pname == 35721 || pname == 35718)
				params[offset] = list.size();
			else if (pname == 35722 || pname == 35719)
				params[offset] = list.stream().mapToInt(d -> d[1].length() + 4).max().orElse(0);
			else
				ShadowGLES20.glGetProgramiv(program, pname, params, offset);
		}

		private static String describe(String[] declaration, IntBuffer size, IntBuffer type)
		{
			// Absolute puts fill size and type without moving the buffers' positions; an unknown
			// type reports 0, and arrays are named with [0] as GL names them.
			size.put(size.position(), Integer.parseInt(declaration[2]));
			type.put(type.position(), TYPES.getOrDefault(declaration[0], 0));
			return declaration[2].equals("1") ? declaration[1] : declaration[1] + "[0]";
		}

		@Implementation
		protected static String glGetActiveAttrib(int program, int index, IntBuffer size, IntBuffer type)
		{
			return describe(attributes.get(program).get(index), size, type);
		}

		@Implementation
		protected static String glGetActiveUniform(int program, int index, IntBuffer size, IntBuffer type)
		{
			return describe(uniforms.get(program).get(index), size, type);
		}

		private static int indexOf(Map<Integer, List<String[]>> declarations, int program, String name)
		{
			final List<String[]> list = declarations.getOrDefault(program, List.of());
			for (int i = 0; i < list.size(); i++)
				if (list.get(i)[1].equals(name))
					return i;
			return -1;
		}

		@Implementation
		protected static int glGetAttribLocation(int program, String name)
		{
			// The location is the declaration's index in the program's list, -1 when the name is
			// not declared active.
			return indexOf(attributes, program, name);
		}

		@Implementation
		protected static int glGetUniformLocation(int program, String name)
		{
			final int index = indexOf(uniforms, program, name);
			// program * 100 + index keeps different programs' locations apart while each has under
			// 100 uniforms: program 3's third uniform is 302.
			return index < 0 ? -1 : program * 100 + index;
		}

		@Implementation
		protected static void glUseProgram(int program)
		{
			ShadowGLES20Shaders.program = program;
		}

		@Implementation
		protected static void glUniform1f(int location, float x)
		{
			values.put(location, new float[] { x });
		}

		@Implementation
		protected static void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value)
		{
			// Takes count matrices of 16 floats, or fewer when the buffer holds less, through a
			// duplicate, so the caller's position stays.
			final float[] matrices = new float[Math.min(count * 16, value.remaining())];
			value.duplicate().get(matrices);
			values.put(location, matrices);
		}

		@Implementation
		protected static void glVertexAttribPointer(int location, int size, int type, boolean normalized, int stride, Buffer buffer)
		{
			// Records the client buffer with its position at the time of the call, which read adds
			// to each vertex's offset.
			pointers.put(location, new Object[] { size, type, normalized, stride, buffer, buffer.position() });
		}

		@Implementation
		protected static void glVertexAttribPointer(int location, int size, int type, boolean normalized, int stride, int offset)
		{
			// With a buffer bound, the offset is in bytes into the store of the bound array
			// buffer.
			pointers.put(location, new Object[] { size, type, normalized, stride, stores.get(arrayBuffer), offset });
		}

		/** The component of the vertex that the attribute's pointer gives, or of (0, 0, 0, 1) when it is disabled. */
		private static float read(String attribute, int vertex, int component)
		{
			final int location = glGetAttribLocation(program, attribute);
			if (!enabled.contains(location))
				return component == 3 ? 1 : 0;
			final Object[] p = pointers.get(location);
			final boolean floats = (Integer) p[1] == IGL.GL_FLOAT;
			// A stride of 0 means tightly packed: size floats of 4 bytes or size bytes, so 12 for
			// a float vec3.
			final int stride = (Integer) p[3] != 0 ? (Integer) p[3] : (Integer) p[0] * (floats ? 4 : 1);
			// A client FloatBuffer counts its position in floats, so the byte stride is divided by
			// 4: component 1 of vertex 2 of a stride-12 vec3 is at position + 7.
			if (p[4] instanceof FloatBuffer)
				return ((FloatBuffer) p[4]).get((Integer) p[5] + vertex * stride / 4 + component);
			final ByteBuffer bytes = (ByteBuffer) p[4];
			// Byte buffers count in bytes, from the pointer's offset.
			final int at = (Integer) p[5] + vertex * stride;
			if (floats)
				return bytes.getFloat(at + component * 4);
			// Other types are read as unsigned bytes, divided by 255 when normalized, so 255 gives
			// 1.
			final float value = bytes.get(at + component) & 0xFF;
			return (Boolean) p[2] ? value / 255 : value;
		}

		@Implementation
		protected static void glDrawElements(int mode, int count, int type, int offset)
		{
			// The element buffer's store, read in native order through a duplicate; the byte
			// offset becomes a position in shorts or ints.
			final ByteBuffer bytes = stores.get(elementBuffer).duplicate().order(java.nio.ByteOrder.nativeOrder());
			glDrawElements(mode, count, type, type == IGL.GL_UNSIGNED_SHORT ? bytes.asShortBuffer().position(offset / 2)
				: bytes.asIntBuffer().position(offset / 4));
		}

		@Implementation
		protected static void glDrawElements(int mode, int count, int type, Buffer indices)
		{
			// Three floats per index, so a vertex drawn twice appears twice.
			final float[] positions = new float[count * 3];
			for (int i = 0; i < count; i++)
			{
				final int at = indices.position() + i;
				// Short indices are unsigned, hence & 0xFFFF.
				final int vertex = indices instanceof ShortBuffer ? ((ShortBuffer) indices).get(at) & 0xFFFF : ((IntBuffer) indices).get(at);
				final float[] p = { 0, 0, 0, 1 };
				for (int c = 0; c < 3; c++)
				{
					// When the program morphs, each component moves by the uniform t toward
					// vertex2, p + t(vertex2 - p): 10 and 15 at t 0.4 give 12.
					p[c] = read("vertex", vertex, c);
					if (glGetAttribLocation(program, "vertex2") >= 0)
						p[c] += values.get(glGetUniformLocation(program, "t"))[0] * (read("vertex2", vertex, c) - p[c]);
				}
				// Skinning sums the joint matrices weighted by the skinWeights divided by their
				// total, each applied to (x, y, z, 1); a matrix is column-major, with row r of
				// column c at c * 4 + r.
				if (glGetAttribLocation(program, "skinIDs") >= 0)
				{
					final float[] matrices = values.get(glGetUniformLocation(program, "skinMatrices")), q = new float[3];
					float sum = 0;
					for (int k = 0; k < 4; k++)
						sum += read("skinWeights", vertex, k);
					for (int k = 0; k < 4; k++)
						for (int r = 0; r < 3; r++)
							for (int c = 0; c < 4; c++)
								q[r] += read("skinWeights", vertex, k) / sum * matrices[(int) read("skinIDs", vertex, k) * 16 + c * 4 + r] * p[c];
					System.arraycopy(q, 0, p, 0, 3);
				}
				System.arraycopy(p, 0, positions, i * 3, 3);
			}
			// Keyed skin, morph or plain by the program's attributes; a later draw of the same
			// kind replaces an earlier one, and the points are sorted so that the index order does
			// not matter.
			drawn.put(glGetAttribLocation(program, "skinIDs") >= 0 ? "skin" : glGetAttribLocation(program, "vertex2") >= 0 ? "morph" : "plain",
				sorted(positions));
		}
	}

	/**
	 * A playing skinned model is drawn in the pose its animation gives, on a GL that reports a shader's attributes
	 * and uniforms as a device does: the feet at 10 x the key-frame time, the MD2 between its frames.
	 */
	@Test
	@Config(shadows = ShadowGLES20Shaders.class)
	public void playingSkinIsDrawnInItsAnimatedPose() throws Exception
	{
		drawsInAnimatedPose(false);
	}

	/** The same with buffer names, as a device gives them: the vertices are drawn from their buffers. */
	@Test
	@Config(shadows = ShadowGLES20Shaders.class)
	public void playingSkinInNamedBuffersIsDrawnInItsAnimatedPose() throws Exception
	{
		drawsInAnimatedPose(true);
	}

	private void drawsInAnimatedPose(boolean named) throws Exception
	{
		// Set before play, so the buffers made during the screen's start get names or not.
		ShadowGLES20Shaders.named = named;
		final ModelReaderSettings[] settings = { animated("feet.md5mesh", FEET_MD5MESH.getBytes()), animated("tri.md2", ReadersTest.md2()) };
		settings[0].animationStream = animated("feet.md5anim", FEET_MD5ANIM.getBytes()).stream;
		final ModelInstance[] instances = { new ModelInstance(), new ModelInstance() };
		play(settings, instances);
		for (int frame = 0; frame < 8; frame++)
		{
			// Sleeps so the animation time moves between frames, and clears drawn so that its keys
			// come from this frame alone.
			Thread.sleep(10);
			ShadowGLES20Shaders.drawn.clear();
			target.onDrawFrame(null);
			// The foot rises 10 units per second of key-frame time, so at 0.25 the skin's points
			// are (0, 0, 0), (4, 2.5, 0) and (4, 3.5, 0).
			final float y = 10 * instances[0].getInternalModelIfLoaded().getAnimationContext().getAnimGraph().getKeyFrameTime();
			final KeyRange range = instances[1].getInternalModelIfLoaded().getMeshes().get(0).getGeometries().get(0).getVertexDataRange();
			final float[] md2 = new float[9];
			// Interpolates each of the MD2's nine coordinates between its previous and next key
			// frames by the range's t, as the shadow does with vertex2.
			for (int i = 0; i < 9; i++)
			{
				final float a = ((VertexData) range.getPrevious()).positions.get(i / 3, new Vec3()).get(i % 3);
				md2[i] = a + range.getT() * (((VertexData) range.getNext()).positions.get(i / 3, new Vec3()).get(i % 3) - a);
			}
			// Both programs drew in this frame, and no draw was neither skinned nor morphed.
			assertEquals(Set.of("skin", "morph"), ShadowGLES20Shaders.drawn.keySet());
			assertArrayEquals(new float[] { 0, 0, 0, 4, y, 0, 4, 1 + y, 0 }, ShadowGLES20Shaders.drawn.get("skin"), 1e-4f);
			// The expected points are sorted the same way as the drawn ones.
			assertArrayEquals(sorted(md2), ShadowGLES20Shaders.drawn.get("morph"), 1e-4f);
		}
	}

	/** The points, sorted by their rounded x, y and z. */
	private static float[] sorted(float[] positions)
	{
		final List<float[]> points = new ArrayList<float[]>();
		// Splits the array into x, y, z triples.
		for (int i = 0; i < positions.length; i += 3)
			points.add(Arrays.copyOfRange(positions, i, i + 3));
		// Rounding lets float error leave the order unchanged for points that agree once rounded;
		// ties keep their order, since List.sort is stable.
		points.sort(java.util.Comparator.<float[]>comparingInt(q -> Math.round(q[0])).thenComparingInt(q -> Math.round(q[1]))
			.thenComparingInt(q -> Math.round(q[2])));
		final float[] result = new float[positions.length];
		for (int i = 0; i < points.size(); i++)
			System.arraycopy(points.get(i), 0, result, i * 3, 3);
		return result;
	}

	@Test
	public void skeletonIsDrawnOnRequest() throws Exception
	{
		try
		{
			// The cube serves only to start the renderer with its shaders loaded.
			startWithCube();
			final Model walker = ReadersTest.read(dir.getRoot(), "walk.bvh", ReadersTest.BVH.getBytes(), true);
			// A BVH holds a skeleton and no surface, so the solid mode draws nothing; adding the
			// bone and joint modes draws the skeleton.
			assertEquals(0, batches(walker, RenderOptions.Solid));
			assertTrue(batches(walker, RenderOptions.Solid | RenderOptions.Bone | RenderOptions.Joints) > 0);
		}
		finally
		{
			renderer.end();
		}
	}
}

package com.ixledex.renderer;

import app.render.ShaderBinder;
import app.render.VboBatchBuffers;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Geometry built on the CPU and drawn at once: reserve the counts and the primitive, alloc the
 * attributes, put vertices and indices, rewind, then render. Vertex data is planar: all positions
 * (3 floats each), then the texture coordinates, the normals (3 floats) and the RGBA colors (4
 * bytes), each block at its offset in vertexData. Where buffer objects exist, a persistent batch
 * keeps its own vertex and index buffers until destroy, and a volatile one streams into the
 * context's shared ones on each draw; otherwise both are drawn from client memory.
 */
public final class Batch
{
	/**
	 * Extra vertex attributes, bound after the batch's own (per-instance data, for example).
	 */
	public interface IBatchAttributes
	{
		void bindAttributes(IGL gl, HwVao vao);
	}
	
	private static final int GL_FLOAT = 5126;
	private static final int GL_UNSIGNED_SHORT = 5123;
	private static final int GL_UNSIGNED_INT = 5125;
	private static final int GL_VERTEX_ARRAY = 32884;
	private static final int GL_NORMAL_ARRAY = 32885;
	private static final int GL_COLOR_ARRAY = 32886;
	private static final int GL_TEXTURE_COORD_ARRAY = 32888;
	
	/** Scratch arrays handed back by pos and packColor. */
	private static final float[] position = new float[3];
	private static final byte[] rgba = new byte[4];
	
	public static float[] pos(final Vec3 v)
	{
		position[0] = v.x;
		position[1] = v.y;
		position[2] = v.z;
		return position;
	}
	
	public static byte[] packColor(final Color4 c)
	{
		rgba[0] = Color4.floatToByte(c.r);
		rgba[1] = Color4.floatToByte(c.g);
		rgba[2] = Color4.floatToByte(c.b);
		rgba[3] = Color4.floatToByte(c.a);
		return rgba;
	}
	
	public static byte[] color(final Color4 c)
	{
		return packColor(c);
	}
	
	public static Batch newPersistent()
	{
		return new Batch(true);
	}
	
	public static Batch newVolatile()
	{
		return new Batch(false);
	}
	
	private final boolean persistent;
	public int numVertices;
	private int numIndices;
	/** GL_POINTS, GL_LINES, GL_LINE_STRIP or GL_TRIANGLES (0, 1, 3, 4). */
	public int primitiveMode;
	public boolean shortIndices;
	public int texCoordComponents = 2;
	public int texCoordOffset;
	public int normalOffset;
	public int colorOffset;
	private boolean texCoords;
	private boolean normals;
	private boolean colors;
	public ByteBuffer vertexData;
	/** The positions as floats, from the start of vertexData. */
	public FloatBuffer vertexBuffer;
	public ByteBuffer indexData;
	private int verticesWritten;
	private int indicesWritten;
	private IBatchAttributes userAttributes;
	private VboBatchBuffers buffers;
	private boolean uploaded;
	private HwVao vao;
	
	private Batch(final boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public final void reserve(final int vertices, final int indices, final int glPrimitive)
	{
		this.numVertices = vertices;
		this.numIndices = indices;
		this.primitiveMode = glPrimitive;
		this.shortIndices = vertices <= 65536;
	}
	
	public final void alloc(final boolean texCoords, final boolean normals, final boolean colors)
	{
		this.texCoords = texCoords;
		this.normals = normals;
		this.colors = colors;
		this.texCoordOffset = baseSize();
		this.normalOffset = this.texCoordOffset + (texCoords ? texCoordSize() : 0);
		this.colorOffset = this.normalOffset + (normals ? normalSize() : 0);
		this.vertexData = ByteBuffer.allocateDirect(layoutSize(texCoords, normals, colors)).order(ByteOrder.nativeOrder());
		this.vertexBuffer = this.vertexData.asFloatBuffer();
		this.indexData = ByteBuffer.allocateDirect(this.numIndices * (this.shortIndices ? 2 : 4)).order(ByteOrder.nativeOrder());
		this.verticesWritten = 0;
		this.indicesWritten = 0;
		this.uploaded = false;
	}
	
	/**
	 * Makes the written data ready to draw; the next puts start over.
	 */
	public final void rewind()
	{
		((Buffer)this.vertexData).rewind();
		((Buffer)this.indexData).rewind();
		this.uploaded = false;
	}
	
	/**
	 * Drops the data and the reserved counts; the GL buffers stay until destroy.
	 */
	public final void free()
	{
		this.numVertices = 0;
		this.numIndices = 0;
		this.vertexData = null;
		this.vertexBuffer = null;
		this.indexData = null;
		this.verticesWritten = 0;
		this.indicesWritten = 0;
	}
	
	public final void destroy(final IGL gl)
	{
		if (this.buffers != null)
		{
			this.buffers.destroy(gl);
			this.buffers = null;
		}
		this.uploaded = false;
	}
	
	public final void setUserAttributes(final IBatchAttributes attributes)
	{
		this.userAttributes = attributes;
	}
	
	public final void putVertex(final float[] pos, final float[] uv, final float[] normal, final byte[] color)
	{
		putVertex(1, pos, uv, normal, color);
	}
	
	/**
	 * Writes n vertices from the arrays (3 floats of position and normal, texCoordComponents of uv,
	 * 4 bytes of color each); a null array leaves that attribute as it is.
	 */
	public final void putVertex(final int n, final float[] pos, final float[] uv, final float[] normal, final byte[] color)
	{
		final int v = this.verticesWritten;
		final ByteBuffer data = this.vertexData;
		for (int i = 0; i < n * 3; i++)
		{
			data.putFloat((v * 3 + i) << 2, pos[i]);
			if (normal != null && this.normals)
				data.putFloat(this.normalOffset + ((v * 3 + i) << 2), normal[i]);
		}
		if (uv != null && this.texCoords)
		{
			for (int i = 0; i < n * this.texCoordComponents; i++)
				data.putFloat(this.texCoordOffset + ((v * this.texCoordComponents + i) << 2), uv[i]);
		}
		if (color != null && this.colors)
		{
			for (int i = 0; i < n * 4; i++)
				data.put(this.colorOffset + v * 4 + i, color[i]);
		}
		this.verticesWritten = v + n;
	}
	
	public final void putIndex(final int index)
	{
		if (this.shortIndices)
			this.indexData.putShort(this.indicesWritten << 1, (short)index);
		else
			this.indexData.putInt(this.indicesWritten << 2, index);
		this.indicesWritten++;
	}
	
	/**
	 * Fills the remaining indices with the vertices in order.
	 */
	public final void putIndices()
	{
		while (this.indicesWritten < this.numIndices)
			putIndex(this.indicesWritten);
	}
	
	/**
	 * Two triangles, a b c and a c d.
	 */
	public final void putQuadAsTriangles(final int a, final int b, final int c, final int d)
	{
		putIndex(a);
		putIndex(b);
		putIndex(c);
		putIndex(a);
		putIndex(c);
		putIndex(d);
	}
	
	public final int getNumVertices()
	{
		return this.numVertices;
	}
	
	public final int getNumIndices()
	{
		return this.numIndices;
	}
	
	public final int getNumVerticesWritten()
	{
		return this.verticesWritten;
	}
	
	public final int getNumIndicesWritten()
	{
		return this.indicesWritten;
	}
	
	public final boolean hasTexCoords()
	{
		return this.texCoords;
	}
	
	public final boolean hasNormals()
	{
		return this.normals;
	}
	
	public final boolean hasColors()
	{
		return this.colors;
	}
	
	/**
	 * @return <code>true</code> if the batch holds exactly these attributes.
	 */
	public final boolean hasLayout(final boolean texCoords, final boolean normals, final boolean colors)
	{
		return this.texCoords == texCoords && this.normals == normals && this.colors == colors;
	}
	
	public final int layoutSize(final boolean texCoords, final boolean normals, final boolean colors)
	{
		return baseSize() + (texCoords ? texCoordSize() : 0) + (normals ? normalSize() : 0) + (colors ? colorSize() : 0);
	}
	
	/** Bytes of the positions. */
	public final int baseSize()
	{
		return this.numVertices * 12;
	}
	
	public final int texCoordSize()
	{
		return this.numVertices * this.texCoordComponents * 4;
	}
	
	public final int normalSize()
	{
		return this.numVertices * 12;
	}
	
	public final int colorSize()
	{
		return this.numVertices * 4;
	}
	
	/**
	 * Binds the user attributes into the vertex array being set up.
	 */
	public final void bindTo(final IGL gl, final HwVao vao)
	{
		if (this.userAttributes != null)
			this.userAttributes.bindAttributes(gl, vao);
	}
	
	/**
	 * Draws with the renderer's fallback shader where the context has shaders, otherwise with the
	 * fixed pipeline's client arrays.
	 */
	public final void render(final IGL gl, final boolean textured, final boolean alphaTest)
	{
		if (gl.isSupported(GLApiExt.shader))
		{
			final Shader shader = resolveShader(gl, textured, alphaTest, false, null);
			if (shader != null)
				drawWithShader(gl, shader, 1, true, null);
		}
		else
			drawWithShader(gl, null, 1, false, null);
	}
	
	/**
	 * The context's unlit shader for this batch's attributes: vertex colors when it has colors,
	 * the diffuse texture when textured and it has texture coordinates, alpha test for textured
	 * cutouts. It is made on first use and kept in the context's object slots. No fallback shader
	 * skins or lights, so those arguments choose nothing.
	 * 
	 * @return <code>null</code> if it does not load.
	 */
	public final Shader resolveShader(final IGL gl, final boolean texCoord, final boolean cutout, final boolean skinning, final Lights lights)
	{
		final boolean texture = texCoord && this.texCoords;
		final boolean alphaTest = texture && cutout;
		final int type;
		if (!texture)
			type = this.colors ? GLc.TYPE_SHADER_VERTEXCOLOR : GLc.TYPE_SHADER_UNIFORMCOLOR;
		else if (this.colors)
			type = alphaTest ? GLc.TYPE_SHADER_DIFFUSE_VERTEXCOLOR_ALPHATEST : GLc.TYPE_SHADER_DIFFUSE_VERTEXCOLOR;
		else
			type = alphaTest ? GLc.TYPE_SHADER_DIFFUSE_ALPHATEST : GLc.TYPE_SHADER_DIFFUSE;
		final GLc glc = gl.getGLc();
		Shader shader = (Shader)glc.getObjectByType(type);
		if (shader == null)
		{
			final String defines = (texture ? "#define TEXTURE\n" : "") + (this.colors ? "#define COLOR\n" : "") + (alphaTest ? "#define ALPHA_TEST\n" : "");
			try
			{
				shader = new Shader("batch" + type,
					defines + Stream.streamToString(new Stream("/com/ixledex/renderer/batch.vsh")),
					defines + Stream.streamToString(new Stream("/com/ixledex/renderer/batch.fsh")));
			}
			catch (final IOException e)
			{
				Log.printStack(e);
				return null;
			}
			if (!shader.load(gl))
				return null;
			glc.setObjectByType(type, shader);
		}
		return shader;
	}
	
	/**
	 * Draws the batch. With a shader, its attributes are fed by name; bindShader binds it and sends
	 * the built-in uniforms first (the caller has done so otherwise). Without one, the fixed
	 * pipeline's client arrays are used.
	 * 
	 * @param instances more than one needs buffer objects and a persistent batch.
	 */
	public final void drawWithShader(final IGL gl, final Shader shader, final int instances, final boolean bindShader, final Lights lights)
	{
		final boolean shaderPipeline = shader != null;
		if (!shaderPipeline)
			gl.getGLc().flush(gl, lights);
		if (shaderPipeline && bindShader)
		{
			shader.bind(gl);
			ShaderBinder.setShaderUniforms(gl, null, null, shader, lights, null);
			shader.sendUniforms(gl);
		}
		final int aVertex = shaderPipeline ? shader.getAttributeLocation(ShaderIn.vertex) : -1;
		final int aUv = shaderPipeline ? shader.getAttributeLocation(ShaderIn.uv) : -1;
		final int aNormal = shaderPipeline ? shader.getAttributeLocation(ShaderIn.normal) : -1;
		final int aColor = shaderPipeline ? shader.getAttributeLocation(ShaderIn.color) : -1;
		if (this.vao == null)
			this.vao = HwVao.empty(gl);
		if (VboBatchBuffers.isVboSupported(gl))
		{
			// A persistent batch uploads once into its own buffers; others stream into the
			// context's shared ones on every draw.
			final VboBatchBuffers buffers;
			if (this.persistent)
			{
				if (this.buffers == null)
					this.buffers = new VboBatchBuffers();
				buffers = this.buffers;
			}
			else
			{
				VboBatchBuffers shared = (VboBatchBuffers)gl.getGLc().getObjectByType(GLc.TYPE_BATCH_HW);
				if (shared == null)
				{
					shared = new VboBatchBuffers();
					gl.getGLc().setObjectByType(GLc.TYPE_BATCH_HW, shared);
				}
				buffers = shared;
				this.uploaded = false;
			}
			if (!this.uploaded)
			{
				buffers.upload(gl, this, this.texCoords, this.normals, this.colors);
				this.uploaded = this.persistent;
			}
			buffers.draw(gl, instances, this.vao, this, shaderPipeline, aVertex, aUv, aNormal, aColor);
		}
		else
			drawClientArrays(gl, shaderPipeline, aVertex, aUv, aNormal, aColor);
		if (shaderPipeline && bindShader)
			shader.unbind(gl);
	}
	
	private void drawClientArrays(final IGL gl, final boolean shaderPipeline, final int aVertex, final int aUv, final int aNormal, final int aColor)
	{
		final HwVao vao = this.vao;
		vao.bind(gl);
		final FloatBuffer positions = slice(0, baseSize()).asFloatBuffer();
		final FloatBuffer uvs = this.texCoords ? slice(this.texCoordOffset, texCoordSize()).asFloatBuffer() : null;
		final FloatBuffer normals = this.normals ? slice(this.normalOffset, normalSize()).asFloatBuffer() : null;
		final ByteBuffer colors = this.colors ? slice(this.colorOffset, colorSize()) : null;
		if (shaderPipeline)
		{
			vao.enableVertexAttribArray(gl, aVertex, 3, false, 0, positions, 0);
			if (uvs != null)
				vao.enableVertexAttribArray(gl, aUv, this.texCoordComponents, false, 0, uvs, 0);
			if (normals != null)
				vao.enableVertexAttribArray(gl, aNormal, 3, false, 0, normals, 0);
			if (colors != null)
				vao.enableVertexAttribArray(gl, aColor, 4, true, 0, colors, 0);
		}
		else
		{
			vao.enableClientState(gl, GL_VERTEX_ARRAY, 3, GL_FLOAT, 0, positions);
			if (uvs != null)
				vao.enableClientState(gl, GL_TEXTURE_COORD_ARRAY, this.texCoordComponents, GL_FLOAT, 0, uvs);
			if (normals != null)
				vao.enableClientState(gl, GL_NORMAL_ARRAY, 3, GL_FLOAT, 0, normals);
			if (colors != null)
				vao.enableClientState(gl, GL_COLOR_ARRAY, 4, 5121, 0, colors);
		}
		vao.bindEnd(gl);
		bindTo(gl, vao);
		final ByteBuffer indices = this.indexData.duplicate().order(ByteOrder.nativeOrder());
		((Buffer)indices).rewind();
		if (this.shortIndices)
			gl.glDrawElements(this.primitiveMode, this.numIndices, GL_UNSIGNED_SHORT, indices.asShortBuffer());
		else
			gl.glDrawElements(this.primitiveMode, this.numIndices, GL_UNSIGNED_INT, indices.asIntBuffer());
		vao.unbind(gl);
	}
	
	private ByteBuffer slice(final int offset, final int size)
	{
		final ByteBuffer view = this.vertexData.duplicate();
		((Buffer)view).limit(offset + size);
		((Buffer)view).position(offset);
		return view.slice().order(ByteOrder.nativeOrder());
	}
}

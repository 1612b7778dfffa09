package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.IGL;
import com.ixledex.shader.Shader;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.Volumes;

/**
 * Builds simple shapes into batches: quads, lines, axes, cylinders (cones when one radius is 0),
 * spheres and bounding volumes. A null destination fills the renderer's batch. Shapes are lines
 * (GL_LINES) unless filled, then triangles. The reserve and put pairs let several shapes share one
 * batch: reserve each, alloc the batch, then put each.
 */
public final class Shapes
{
	private static final int GL_LINES = 1;
	private static final int GL_TRIANGLES = 4;
	
	private static final float[] scratch = new float[3];
	private static final float[] normal = new float[3];
	
	private Shapes()
	{
	}
	
	private static Batch target(final Batch dest)
	{
		return dest != null ? dest : IxleDex.get().getRenderer().getBatch();
	}
	
	private static void reserveMore(final Batch batch, final int vertices, final int indices, final int primitive)
	{
		batch.reserve(batch.getNumVertices() + vertices, batch.getNumIndices() + indices, primitive);
	}
	
	/**
	 * A width by height quad in the z = origin.z plane, from origin, as two triangles. Texture
	 * coordinates run from 0 to uMax and vMax.
	 */
	public static Batch createQuadZ(final Batch dest, final float width, final float height, final float uMax, final float vMax, final Vec3 origin, final boolean texCoords, final Color4 color)
	{
		final Batch batch = target(dest);
		batch.reserve(4, 6, GL_TRIANGLES);
		batch.alloc(texCoords, false, color != null);
		final float x = origin.x, y = origin.y, z = origin.z;
		final byte[] rgba = color != null ? Batch.packColor(color) : null;
		batch.putVertex(new float[] { x, y, z }, new float[] { 0f, 0f }, null, rgba);
		batch.putVertex(new float[] { x + width, y, z }, new float[] { uMax, 0f }, null, rgba);
		batch.putVertex(new float[] { x + width, y + height, z }, new float[] { uMax, vMax }, null, rgba);
		batch.putVertex(new float[] { x, y + height, z }, new float[] { 0f, vMax }, null, rgba);
		batch.putQuadAsTriangles(0, 1, 2, 3);
		batch.rewind();
		return batch;
	}
	
	/**
	 * The x, y and z axes from the origin, size long, in red, green and blue.
	 */
	public static Batch createAxis(final Batch dest, final float size)
	{
		final Batch batch = target(dest);
		batch.reserve(6, 6, GL_LINES);
		batch.alloc(false, false, true);
		final Color4[] colors = { Color4.red, Color4.green, Color4.blue };
		for (int axis = 0; axis < 3; axis++)
		{
			batch.putVertex(new float[3], null, null, Batch.packColor(colors[axis]));
			final float[] tip = new float[3];
			tip[axis] = size;
			batch.putVertex(tip, null, null, Batch.packColor(colors[axis]));
		}
		batch.putIndices();
		batch.rewind();
		return batch;
	}
	
	public static Batch createLine(final Batch dest, final Vec3 from, final Vec3 to)
	{
		final Batch batch = target(dest);
		batch.reserve(0, 0, GL_LINES);
		reserveLine(batch);
		batch.alloc(false, false, false);
		putLine(batch, from, to, null);
		batch.rewind();
		return batch;
	}
	
	public static void reserveLine(final Batch batch)
	{
		reserveMore(batch, 2, 2, GL_LINES);
	}
	
	/**
	 * @param color null keeps the batch's color block as it is.
	 */
	public static void putLine(final Batch batch, final Vec3 from, final Vec3 to, final Color4 color)
	{
		final int first = batch.getNumVerticesWritten();
		final byte[] rgba = color != null ? Batch.packColor(color) : null;
		batch.putVertex(Batch.pos(from), null, null, rgba);
		batch.putVertex(Batch.pos(to), null, null, rgba);
		batch.putIndex(first);
		batch.putIndex(first + 1);
	}
	
	/**
	 * A cylinder along +y from base, bottomRadius wide at the base and topRadius wide at height.
	 * 
	 * @param caps closes the ends (filled only).
	 */
	public static Batch createCylinder(final Batch dest, final Vec3 base, final float bottomRadius, final float topRadius, final float height, final int slices, final boolean filled, final boolean normals, final boolean caps, final Color4 color)
	{
		final Batch batch = target(dest);
		batch.reserve(0, 0, filled ? GL_TRIANGLES : GL_LINES);
		reserveCylinder(batch, slices, filled, normals);
		if (caps && filled)
			reserveMore(batch, 2, 6 * slices, GL_TRIANGLES);
		batch.alloc(false, normals, color != null);
		putCylinder(batch, base, bottomRadius, topRadius, height, slices, filled, normals);
		if (caps && filled)
		{
			final int ring = batch.getNumVerticesWritten() - 2 * slices;
			final int center = batch.getNumVerticesWritten();
			batch.putVertex(Batch.pos(base), null, null, null);
			scratch[0] = base.x;
			scratch[1] = base.y + height;
			scratch[2] = base.z;
			batch.putVertex(scratch, null, null, null);
			for (int i = 0; i < slices; i++)
			{
				final int next = (i + 1) % slices;
				batch.putIndex(center);
				batch.putIndex(ring + 2 * next);
				batch.putIndex(ring + 2 * i);
				batch.putIndex(center + 1);
				batch.putIndex(ring + 2 * i + 1);
				batch.putIndex(ring + 2 * next + 1);
			}
		}
		colorAll(batch, color);
		batch.rewind();
		return batch;
	}
	
	public static void reserveCylinder(final Batch batch, final int slices, final boolean filled, final boolean normals)
	{
		reserveMore(batch, 2 * slices, 6 * slices, filled ? GL_TRIANGLES : GL_LINES);
	}
	
	/**
	 * Puts the two rings (vertex 2i at the base, 2i+1 at the top) and, as lines, the rings and the
	 * sides, or, filled, two triangles per slice.
	 */
	public static void putCylinder(final Batch batch, final Vec3 base, final float bottomRadius, final float topRadius, final float height, final int slices, final boolean filled, final boolean normals)
	{
		final int first = batch.getNumVerticesWritten();
		final float slope = (bottomRadius - topRadius) / (height != 0f ? height : 1f);
		for (int i = 0; i < slices; i++)
		{
			final float angle = 2f * (float)Math.PI * i / slices;
			final float cos = MathFunc.cos(angle), sin = (float)Math.sin(angle);
			final float length = (float)Math.sqrt(1f + slope * slope);
			normal[0] = cos / length;
			normal[1] = slope / length;
			normal[2] = sin / length;
			scratch[0] = base.x + cos * bottomRadius;
			scratch[1] = base.y;
			scratch[2] = base.z + sin * bottomRadius;
			batch.putVertex(scratch, null, normals ? normal : null, null);
			scratch[0] = base.x + cos * topRadius;
			scratch[1] = base.y + height;
			scratch[2] = base.z + sin * topRadius;
			batch.putVertex(scratch, null, normals ? normal : null, null);
		}
		for (int i = 0; i < slices; i++)
		{
			final int b = first + 2 * i, t = b + 1;
			final int nb = first + 2 * ((i + 1) % slices), nt = nb + 1;
			if (filled)
			{
				batch.putQuadAsTriangles(b, t, nt, nb);
			}
			else
			{
				batch.putIndex(b);
				batch.putIndex(nb);
				batch.putIndex(t);
				batch.putIndex(nt);
				batch.putIndex(b);
				batch.putIndex(t);
			}
		}
	}
	
	/**
	 * A sphere of stacks rings (pole to pole) of slices vertices each: the rings and meridians as
	 * lines, or, filled, two triangles per cell.
	 */
	public static Batch createSphere(final Batch dest, final Sphere sphere, final int stacks, final int slices, final boolean filled, final boolean normals, final Color4 color)
	{
		final Batch batch = target(dest);
		final int rings = stacks + 1;
		batch.reserve(rings * slices, filled ? 6 * slices * stacks : 2 * slices * (rings + stacks), filled ? GL_TRIANGLES : GL_LINES);
		batch.alloc(false, normals, color != null);
		final Vec3 center = sphere.getCenter();
		final float radius = sphere.getRadius();
		for (int r = 0; r < rings; r++)
		{
			final float polar = (float)Math.PI * r / stacks;
			final float y = MathFunc.cos(polar), ringRadius = (float)Math.sin(polar);
			for (int s = 0; s < slices; s++)
			{
				final float angle = 2f * (float)Math.PI * s / slices;
				normal[0] = MathFunc.cos(angle) * ringRadius;
				normal[1] = y;
				normal[2] = (float)Math.sin(angle) * ringRadius;
				scratch[0] = center.x + normal[0] * radius;
				scratch[1] = center.y + normal[1] * radius;
				scratch[2] = center.z + normal[2] * radius;
				batch.putVertex(scratch, null, normals ? normal : null, null);
			}
		}
		for (int r = 0; r < rings; r++)
		{
			for (int s = 0; s < slices; s++)
			{
				final int v = r * slices + s, next = r * slices + (s + 1) % slices;
				if (filled)
				{
					if (r < stacks)
						batch.putQuadAsTriangles(v, v + slices, next + slices, next);
				}
				else
				{
					batch.putIndex(v);
					batch.putIndex(next);
					if (r < stacks)
					{
						batch.putIndex(v);
						batch.putIndex(v + slices);
					}
				}
			}
		}
		colorAll(batch, color);
		batch.rewind();
		return batch;
	}
	
	/**
	 * A sphere volume as a sphere of segments stacks and slices, any other as its axis-aligned box.
	 */
	public static Batch createBoundingVolume(final Batch dest, final IVolume volume, final boolean filled, final int segments, final Color4 color)
	{
		final Sphere sphere = Volumes.asSphere(volume);
		if (sphere != null)
			return createSphere(dest, sphere, segments, segments, filled, false, color);
		final Box box = Volumes.convertToBox(Box.empty(), volume);
		final Batch batch = target(dest);
		batch.reserve(8, filled ? 36 : 24, filled ? GL_TRIANGLES : GL_LINES);
		batch.alloc(false, false, color != null);
		final Vec3 min = box.getMin(), max = box.getMax();
		for (int i = 0; i < 8; i++)
		{
			scratch[0] = (i & 1) != 0 ? max.x : min.x;
			scratch[1] = (i & 2) != 0 ? max.y : min.y;
			scratch[2] = (i & 4) != 0 ? max.z : min.z;
			batch.putVertex(scratch, null, null, null);
		}
		if (filled)
		{
			batch.putQuadAsTriangles(0, 2, 3, 1);
			batch.putQuadAsTriangles(4, 5, 7, 6);
			batch.putQuadAsTriangles(0, 1, 5, 4);
			batch.putQuadAsTriangles(2, 6, 7, 3);
			batch.putQuadAsTriangles(0, 4, 6, 2);
			batch.putQuadAsTriangles(1, 3, 7, 5);
		}
		else
		{
			for (int i = 0; i < 8; i++)
			{
				for (int bit = 1; bit < 8; bit <<= 1)
				{
					if ((i & bit) == 0)
					{
						batch.putIndex(i);
						batch.putIndex(i | bit);
					}
				}
			}
		}
		colorAll(batch, color);
		batch.rewind();
		return batch;
	}
	
	private static void colorAll(final Batch batch, final Color4 color)
	{
		if (color != null && batch.hasColors())
		{
			final byte[] rgba = Batch.packColor(color);
			for (int i = 0; i < batch.colorSize(); i++)
				batch.vertexData.put(batch.colorOffset + i, rgba[i & 3]);
		}
	}
	
	/**
	 * Draws the batch once, with the shader if one is given, then frees it.
	 */
	public static void renderOnce(final IGL gl, final Batch batch, final Shader shader)
	{
		batch.rewind();
		if (shader != null)
			batch.drawWithShader(gl, shader, 1, true, null);
		else
			batch.render(gl, batch.hasTexCoords(), false);
		batch.free();
	}
	
	/**
	 * Draws the batch once through the renderer, in its current state, then frees it.
	 */
	public static void renderOnce(final Renderer renderer, final Batch batch)
	{
		renderer.render(batch, null, batch.hasTexCoords(), false, null, 1);
		batch.free();
	}
}

/*
 * Routes every IGL call to the static android.opengl bindings of whichever context is current on
 * the calling thread, choosing per call from the ES version given at construction. The constructor
 * fixes that version and whether the context is fixed-function (below ES 2.0); each guarded method
 * tests one of them, so a call without a form in the version does nothing, and the name generators
 * return 0. All name, delete and parameter calls share one int array as scratch space, so calls on
 * one instance must not run at the same time. isSupported answers from the version first and falls
 * back to the context's extension string, which is read once and kept.
 */
package com.ixledex.opengl.android;

import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES31;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The OpenGL ES context of the current GL thread, bound through {@code android.opengl}.
 * 
 * Most calls go to GLES20 (the calls of both ES 1.x and ES 2.0 reach the current context's own
 * version); vertex array objects, instancing and buffer mapping to GLES30, compute to GLES31, and
 * the fixed-function calls to GLES10/GLES11. A call that the context's version has no form for is
 * ignored: the fixed-function ones from ES 2.0 on, the ES 3.x ones below their version, and
 * glPolygonMode always (OpenGL ES only fills).
 */
public final class AndroidGL implements IGL
{
	/**
	 * Raw GL enum values this class passes to the GLES calls: the extension-string query, the two
	 * matrix modes, the buffer-size query and the two access bits of glMapBufferRange.
	 */
	private static final int GL_EXTENSIONS = 0x1F03;
	private static final int GL_MODELVIEW = 0x1700;
	private static final int GL_PROJECTION = 0x1701;
	private static final int GL_BUFFER_SIZE = 0x8764;
	private static final int GL_MAP_READ_BIT = 0x0001;
	private static final int GL_MAP_WRITE_BIT = 0x0002;
	
	/**
	 * Version times ten as given, e.g. 11 for ES 1.1 or 31 for ES 3.1; methods compare it against
	 * 11, 30 and 31.
	 */
	private final int version;
	/**
	 * True only for ES 1.x contexts; it splits fixed-function calls (run only when true) from
	 * shader-era calls such as glBlendEquation and glGenerateMipmap (run only when false).
	 */
	private final boolean fixed;
	private final GLc glc;
	/**
	 * One-element scratch array: each gen, delete and parameter call writes slot 0 and reads it
	 * straight back, so a value in it is good only until the next such call.
	 */
	private final int[] ids = new int[1];
	/**
	 * The extension list with a space added at each end; null until hasExtension first runs.
	 */
	private String extensions;
	
	/**
	 * @param glEsVersion
	 *            the context's OpenGL ES version times ten (10, 11, 20, 30, 31...).
	 */
	public AndroidGL(final int glEsVersion)
	{
		version = glEsVersion;
		// ES 1.0 and 1.1 (10, 11) count as fixed-function; 20 and up take the shader path.
		fixed = glEsVersion < 20;
		glc = new GLc(null);
	}
	
	@Override
	public GLc getGLc()
	{
		return glc;
	}
	
	@Override
	public boolean isSupported(final GLApiExt ext)
	{
		// Support follows the version first; e.g. at 20, vbo and shader are true, va, instancing
		// and shaderCompute are false, and textureFloat depends on the extension string.
		switch ( ext )
		{
		case fixedPipeline:
			return fixed;
		case blendEq:
		case shader:
			return !fixed;
		case vbo:
			// ES 1.0 (10) has no buffer objects; 11 and up do.
			return version >= 11;
		case va:
		case instancing:
			return version >= 30;
		case vboMap:
			// Not offered: GLES30.glMapBufferRange maps nothing on Robolectric's GLES, and the
			// renderer writes buffers with glBufferSubData instead, as every version can.
			return false;
		case shaderCompute:
			return version >= 31;
		case textureFloat:
			// From 30 on, the answer needs no GL call; below it, the first such query reads the
			// current context's extension string.
			return version >= 30 || hasExtension("GL_OES_texture_float");
		case textureCompressedEtc1:
			return version >= 30 || hasExtension("GL_OES_compressed_ETC1_RGB8_texture");
		case textureCompressedS3tc:
			return hasExtension("GL_EXT_texture_compression_s3tc");
		case textureCompressedLatc:
			return hasExtension("GL_EXT_texture_compression_latc");
		case textureCompressedRgtc:
			return hasExtension("GL_EXT_texture_compression_rgtc");
		case textureCompressed3dc:
			return hasExtension("GL_AMD_compressed_3DC_texture");
		default:
			// multiTexturing, textureAlphaToCoverage and textureLuminanceAlpha are in every version.
			return true;
		}
	}
	
	/**
	 * The extension string is read once, on the first query, from the current context.
	 */
	private boolean hasExtension(final String name)
	{
		// The first call must happen with this context current on the thread, since the string is
		// read from GLES20 and then kept for the object's life.
		if ( extensions == null )
		{
			final String list = GLES20.glGetString(GL_EXTENSIONS);
			// Padding with spaces lets the contains test below match whole names only: with " A AB
			// ", the check for " A " matches A but not the start of AB. A null string becomes " ",
			// which matches no name.
			extensions = list == null ? " " : " " + list + " ";
		}
		return extensions.contains(" " + name + " ");
	}
	
	// -- fixed-function state
	
	@Override
	public void glcLoadProjection(final FloatBuffer matrix)
	{
		if ( fixed )
		{
			// Loading the projection changes the matrix mode, so the mode is switched back to
			// modelview and later matrix calls do not land on the projection.
			GLES10.glMatrixMode(GL_PROJECTION);
			GLES10.glLoadMatrixf(matrix);
			GLES10.glMatrixMode(GL_MODELVIEW);
		}
	}
	
	@Override
	public void glcLoadModelview(final FloatBuffer matrix)
	{
		if ( fixed )
		{
			GLES10.glMatrixMode(GL_MODELVIEW);
			GLES10.glLoadMatrixf(matrix);
		}
	}
	
	@Override
	public void glcLightModel(final int pname, final FloatBuffer params)
	{
		if ( fixed )
		{
			GLES10.glLightModelfv(pname, params);
		}
	}
	
	@Override
	public void glcLightModel(final int pname, final float param)
	{
		if ( fixed )
		{
			GLES10.glLightModelf(pname, param);
		}
	}
	
	@Override
	public void glcLight(final int light, final int pname, final FloatBuffer params)
	{
		if ( fixed )
		{
			GLES10.glLightfv(light, pname, params);
		}
	}
	
	@Override
	public void glcLight(final int light, final int pname, final float param)
	{
		if ( fixed )
		{
			GLES10.glLightf(light, pname, param);
		}
	}
	
	@Override
	public void glcMaterial(final int face, final int pname, final FloatBuffer params)
	{
		if ( fixed )
		{
			GLES10.glMaterialfv(face, pname, params);
		}
	}
	
	@Override
	public void glcMaterial(final int face, final int pname, final float param)
	{
		if ( fixed )
		{
			GLES10.glMaterialf(face, pname, param);
		}
	}
	
	@Override
	public void glcColor(final byte r, final byte g, final byte b, final byte a)
	{
		if ( fixed )
		{
			// glColor4ub comes from GLES11; an ES 1.0 context takes this path too, since fixed is
			// true for it.
			GLES11.glColor4ub(r, g, b, a);
		}
	}
	
	@Override
	public void glAlphaFunc(final int func, final float ref)
	{
		if ( fixed )
		{
			GLES10.glAlphaFunc(func, ref);
		}
	}
	
	@Override
	public void glPointSize(final float size)
	{
		if ( fixed )
		{
			GLES10.glPointSize(size);
		}
	}
	
	/**
	 * Left empty: no GLES binding takes a polygon mode, so the context keeps filling polygons.
	 */
	@Override
	public void glPolygonMode(final int face, final int mode)
	{
	}
	
	// -- state
	
	@Override
	public void glViewport(final int x, final int y, final int width, final int height)
	{
		GLES20.glViewport(x, y, width, height);
	}
	
	@Override
	public void glEnable(final int cap)
	{
		GLES20.glEnable(cap);
	}
	
	@Override
	public void glDisable(final int cap)
	{
		GLES20.glDisable(cap);
	}
	
	@Override
	public void glGetFloat(final int pname, final FloatBuffer params)
	{
		GLES20.glGetFloatv(pname, params);
	}
	
	@Override
	public void glBlendFunc(final int sfactor, final int dfactor)
	{
		GLES20.glBlendFunc(sfactor, dfactor);
	}
	
	@Override
	public void glBlendEquation(final int mode)
	{
		// glBlendEquation is called only from ES 2.0 on; on ES 1.x the equation stays as it was.
		if ( !fixed )
		{
			GLES20.glBlendEquation(mode);
		}
	}
	
	@Override
	public void glDepthMask(final boolean flag)
	{
		GLES20.glDepthMask(flag);
	}
	
	@Override
	public void glColorMask(final boolean red, final boolean green, final boolean blue, final boolean alpha)
	{
		GLES20.glColorMask(red, green, blue, alpha);
	}
	
	@Override
	public void glCullFace(final int mode)
	{
		GLES20.glCullFace(mode);
	}
	
	@Override
	public void glPolygonOffset(final float factor, final float units)
	{
		GLES20.glPolygonOffset(factor, units);
	}
	
	@Override
	public void glLineWidth(final float width)
	{
		GLES20.glLineWidth(width);
	}
	
	@Override
	public void glClear(final int mask)
	{
		GLES20.glClear(mask);
	}
	
	@Override
	public void glClearColor(final float red, final float green, final float blue, final float alpha)
	{
		GLES20.glClearColor(red, green, blue, alpha);
	}
	
	@Override
	public void glActiveTexture(final int texture)
	{
		GLES20.glActiveTexture(texture);
	}
	
	@Override
	public void glBindTexture(final int target, final int texture)
	{
		GLES20.glBindTexture(target, texture);
	}
	
	@Override
	public void glReadPixels(final int x, final int y, final int width, final int height, final int format, final int type, final ByteBuffer pixels)
	{
		GLES20.glReadPixels(x, y, width, height, format, type, pixels);
	}
	
	// -- textures
	
	@Override
	public int glGenTexture()
	{
		// Cleared first so that a call that writes no name gives 0 instead of a stale value.
		ids[0] = 0;
		GLES20.glGenTextures(1, ids, 0);
		return ids[0];
	}
	
	@Override
	public void glDeleteTexture(final int texture)
	{
		// The name is passed through the scratch array because the GLES call takes an int array
		// and an offset.
		ids[0] = texture;
		GLES20.glDeleteTextures(1, ids, 0);
	}
	
	@Override
	public boolean glIsTexture(final int texture)
	{
		return GLES20.glIsTexture(texture);
	}
	
	@Override
	public void glTexParameter(final int target, final int pname, final int param)
	{
		GLES20.glTexParameteri(target, pname, param);
	}
	
	@Override
	public void glPixelStore(final int pname, final int param)
	{
		GLES20.glPixelStorei(pname, param);
	}
	
	@Override
	public void glTexImage2D(final int target, final int level, final int internalFormat, final int width, final int height, final int format, final int type, final Buffer pixels)
	{
		// Border is fixed at 0, the only value ES accepts; a null pixels buffer only reserves the
		// level.
		GLES20.glTexImage2D(target, level, internalFormat, width, height, 0, format, type, pixels);
	}
	
	@Override
	public void glCompressedTexImage2D(final int target, final int level, final int internalFormat, final int width, final int height, final ByteBuffer data)
	{
		// The size is the bytes between data's position and limit, e.g. a 4096-byte buffer at
		// position 0 uploads 4096 bytes.
		GLES20.glCompressedTexImage2D(target, level, internalFormat, width, height, 0, data.remaining(), data);
	}
	
	@Override
	public void glGenerateMipmap(final int target)
	{
		if ( !fixed )
		{
			// ES 1.1 generates mipmaps through glTexParameter instead, so this is skipped when
			// fixed.
			GLES20.glGenerateMipmap(target);
		}
	}
	
	// -- buffers
	
	@Override
	public int glGenBuffer()
	{
		ids[0] = 0;
		GLES20.glGenBuffers(1, ids, 0);
		return ids[0];
	}
	
	@Override
	public void glDeleteBuffer(final int buffer)
	{
		ids[0] = buffer;
		GLES20.glDeleteBuffers(1, ids, 0);
	}
	
	@Override
	public void glBindBuffer(final int target, final int buffer)
	{
		GLES20.glBindBuffer(target, buffer);
	}
	
	@Override
	public void glBufferData(final int target, final int size, final Buffer data, final int usage)
	{
		GLES20.glBufferData(target, size, data, usage);
	}
	
	@Override
	public void glBufferSubData(final int target, final int offset, final ByteBuffer data)
	{
		// As with the compressed upload, the byte count is data.remaining(), written at offset
		// into the bound buffer.
		GLES20.glBufferSubData(target, offset, data.remaining(), data);
	}
	
	@Override
	public ByteBuffer glMapBuffer(final int target, final int access)
	{
		// Below ES 3.0 no mapping exists, so callers receive null; isSupported reports vboMap as
		// false for every version.
		if ( version < 30 )
		{
			return null;
		}
		// The whole buffer is mapped: its size is read into the scratch slot, then the range 0 to
		// that size is mapped.
		GLES20.glGetBufferParameteriv(target, GL_BUFFER_SIZE, ids, 0);
		// GL_WRITE_ONLY maps for writing only; any other access value maps for both read and
		// write.
		final int bits = access == GL_WRITE_ONLY ? GL_MAP_WRITE_BIT : GL_MAP_READ_BIT | GL_MAP_WRITE_BIT;
		return (ByteBuffer)GLES30.glMapBufferRange(target, 0, ids[0], bits);
	}
	
	@Override
	public boolean glUnmapBuffer(final int target)
	{
		// Short-circuits so GLES30 is never called below 3.0; the result is false there.
		return version >= 30 && GLES30.glUnmapBuffer(target);
	}
	
	// -- vertex array objects
	
	@Override
	public int glGenVertexArray()
	{
		// Reset first so that below 3.0 the method returns 0, the value IGL names for no vertex
		// array objects.
		ids[0] = 0;
		if ( version >= 30 )
		{
			GLES30.glGenVertexArrays(1, ids, 0);
		}
		return ids[0];
	}
	
	@Override
	public void glBindVertexArray(final int array)
	{
		if ( version >= 30 )
		{
			GLES30.glBindVertexArray(array);
		}
	}
	
	@Override
	public void glDeleteVertexArray(final int array)
	{
		// Below 3.0 no name could have been made, so deleting does nothing.
		if ( version >= 30 )
		{
			ids[0] = array;
			GLES30.glDeleteVertexArrays(1, ids, 0);
		}
	}
	
	// -- framebuffer objects
	
	@Override
	public int glGenFramebuffer()
	{
		ids[0] = 0;
		GLES20.glGenFramebuffers(1, ids, 0);
		return ids[0];
	}
	
	@Override
	public void glDeleteFramebuffer(final int framebuffer)
	{
		ids[0] = framebuffer;
		GLES20.glDeleteFramebuffers(1, ids, 0);
	}
	
	@Override
	public void glBindFramebuffer(final int target, final int framebuffer)
	{
		GLES20.glBindFramebuffer(target, framebuffer);
	}
	
	@Override
	public void glFramebufferTexture2D(final int target, final int attachment, final int textarget, final int texture, final int level)
	{
		GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
	}
	
	@Override
	public void glFramebufferRenderbuffer(final int target, final int attachment, final int renderbuffertarget, final int renderbuffer)
	{
		GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
	}
	
	@Override
	public int glCheckFramebufferStatus(final int target)
	{
		return GLES20.glCheckFramebufferStatus(target);
	}
	
	@Override
	public int glGenRenderbuffer()
	{
		ids[0] = 0;
		GLES20.glGenRenderbuffers(1, ids, 0);
		return ids[0];
	}
	
	@Override
	public void glDeleteRenderbuffer(final int renderbuffer)
	{
		ids[0] = renderbuffer;
		GLES20.glDeleteRenderbuffers(1, ids, 0);
	}
	
	@Override
	public void glBindRenderbuffer(final int target, final int renderbuffer)
	{
		GLES20.glBindRenderbuffer(target, renderbuffer);
	}
	
	@Override
	public void glRenderbufferStorage(final int target, final int internalformat, final int width, final int height)
	{
		GLES20.glRenderbufferStorage(target, internalformat, width, height);
	}
	
	@Override
	public void glDrawBuffers(final int[] buffers)
	{
		if ( version >= 30 )
		{
			// The count is the array's length, e.g. three color attachments pass 3; below 3.0 the
			// call is skipped and the framebuffer keeps its default draw buffer.
			GLES30.glDrawBuffers(buffers.length, buffers, 0);
		}
	}
	
	// -- fixed-function client arrays
	
	@Override
	public void glEnableClientState(final int array)
	{
		if ( fixed )
		{
			GLES10.glEnableClientState(array);
		}
	}
	
	@Override
	public void glDisableClientState(final int array)
	{
		if ( fixed )
		{
			GLES10.glDisableClientState(array);
		}
	}
	
	@Override
	public void glVertexPointer(final int size, final int type, final int stride, final int offset)
	{
		if ( fixed )
		{
			// The offset forms come from GLES11 and read from the bound buffer; the FloatBuffer
			// forms below come from GLES10 and read client memory.
			GLES11.glVertexPointer(size, type, stride, offset);
		}
	}
	
	@Override
	public void glVertexPointer(final int size, final int type, final int stride, final FloatBuffer pointer)
	{
		if ( fixed )
		{
			GLES10.glVertexPointer(size, type, stride, pointer);
		}
	}
	
	@Override
	public void glNormalPointer(final int type, final int stride, final int offset)
	{
		if ( fixed )
		{
			GLES11.glNormalPointer(type, stride, offset);
		}
	}
	
	@Override
	public void glNormalPointer(final int type, final int stride, final FloatBuffer pointer)
	{
		if ( fixed )
		{
			GLES10.glNormalPointer(type, stride, pointer);
		}
	}
	
	@Override
	public void glColorPointer(final int size, final int type, final int stride, final int offset)
	{
		if ( fixed )
		{
			GLES11.glColorPointer(size, type, stride, offset);
		}
	}
	
	@Override
	public void glColorPointer(final int size, final int type, final int stride, final ByteBuffer pointer)
	{
		if ( fixed )
		{
			GLES10.glColorPointer(size, type, stride, pointer);
		}
	}
	
	@Override
	public void glTexCoordPointer(final int size, final int type, final int stride, final int offset)
	{
		if ( fixed )
		{
			GLES11.glTexCoordPointer(size, type, stride, offset);
		}
	}
	
	@Override
	public void glTexCoordPointer(final int size, final int type, final int stride, final FloatBuffer pointer)
	{
		if ( fixed )
		{
			GLES10.glTexCoordPointer(size, type, stride, pointer);
		}
	}
	
	// -- vertex attributes
	
	@Override
	public void glEnableVertexAttribArray(final int index)
	{
		GLES20.glEnableVertexAttribArray(index);
	}
	
	@Override
	public void glDisableVertexAttribArray(final int index)
	{
		GLES20.glDisableVertexAttribArray(index);
	}
	
	@Override
	public void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final long offset)
	{
		// The offset is narrowed to int, the form GLES20 accepts.
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, (int)offset);
	}
	
	@Override
	public void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final FloatBuffer pointer)
	{
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, pointer);
	}
	
	@Override
	public void glVertexAttribPointer(final int index, final int size, final int type, final boolean normalized, final int stride, final ByteBuffer pointer)
	{
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, pointer);
	}
	
	@Override
	public void glVertexAttribDivisor(final int index, final int divisor)
	{
		if ( version >= 30 )
		{
			GLES30.glVertexAttribDivisor(index, divisor);
		}
	}
	
	@Override
	public int glGetAttribLocation(final int program, final String name)
	{
		return GLES20.glGetAttribLocation(program, name);
	}
	
	// -- drawing
	
	@Override
	public void glDrawElements(final int mode, final int count, final int type, final ShortBuffer indices)
	{
		GLES20.glDrawElements(mode, count, type, indices);
	}
	
	@Override
	public void glDrawElements(final int mode, final int count, final int type, final IntBuffer indices)
	{
		GLES20.glDrawElements(mode, count, type, indices);
	}
	
	@Override
	public void glDrawElements(final int mode, final int count, final int type, final int offset)
	{
		GLES20.glDrawElements(mode, count, type, offset);
	}
	
	@Override
	public void glDrawElementsInstanced(final int mode, final int count, final int type, final int offset, final int instances)
	{
		if ( version >= 30 )
		{
			// Below ES 3.0 nothing is drawn at all; callers should check isSupported(instancing)
			// before relying on it.
			GLES30.glDrawElementsInstanced(mode, count, type, offset, instances);
		}
	}
	
	// -- programs
	
	@Override
	public int glCreateShader(final int type)
	{
		return GLES20.glCreateShader(type);
	}
	
	@Override
	public void glShaderSource(final int shader, final String source)
	{
		GLES20.glShaderSource(shader, source);
	}
	
	@Override
	public void glCompileShader(final int shader)
	{
		GLES20.glCompileShader(shader);
	}
	
	@Override
	public void glGetShader(final int shader, final int pname, final IntBuffer params)
	{
		// The array form: GLES stand-ins (Robolectric's) answer only that one.
		GLES20.glGetShaderiv(shader, pname, ids, 0);
		// The result is written at params' current position without moving it, so the caller reads
		// it back at the same index.
		params.put(params.position(), ids[0]);
	}
	
	@Override
	public String glGetShaderInfoLog(final int shader)
	{
		return GLES20.glGetShaderInfoLog(shader);
	}
	
	@Override
	public void glDeleteShader(final int shader)
	{
		GLES20.glDeleteShader(shader);
	}
	
	@Override
	public int glCreateProgram()
	{
		return GLES20.glCreateProgram();
	}
	
	@Override
	public void glAttachShader(final int program, final int shader)
	{
		GLES20.glAttachShader(program, shader);
	}
	
	@Override
	public void glLinkProgram(final int program)
	{
		GLES20.glLinkProgram(program);
	}
	
	@Override
	public void glValidateProgram(final int program)
	{
		GLES20.glValidateProgram(program);
	}
	
	@Override
	public void glGetProgram(final int program, final int pname, final IntBuffer params)
	{
		GLES20.glGetProgramiv(program, pname, ids, 0);
		// Same absolute write as glGetShader: params' position is left where it was.
		params.put(params.position(), ids[0]);
	}
	
	@Override
	public String glGetProgramInfoLog(final int program)
	{
		return GLES20.glGetProgramInfoLog(program);
	}
	
	@Override
	public void glDeleteProgram(final int program)
	{
		GLES20.glDeleteProgram(program);
	}
	
	@Override
	public void glUseProgram(final int program)
	{
		GLES20.glUseProgram(program);
	}
	
	@Override
	public void glGetActiveUniform(final int program, final int index, final int bufSize, final IntBuffer length, final IntBuffer size, final IntBuffer type, final ByteBuffer name)
	{
		// GLES20 returns the name as a String and fills size and type itself; putName turns the
		// String into the byte buffer and length the C-style signature promises.
		putName(GLES20.glGetActiveUniform(program, index, size, type), bufSize, length, name);
	}
	
	@Override
	public void glGetActiveAttrib(final int program, final int index, final int bufSize, final IntBuffer length, final IntBuffer size, final IntBuffer type, final ByteBuffer name)
	{
		putName(GLES20.glGetActiveAttrib(program, index, size, type), bufSize, length, name);
	}
	
	/**
	 * Writes at most bufSize - 1 bytes of the name from position 0 and their count into length.get(0),
	 * as the C form of the call does.
	 */
	private static void putName(final String value, final int bufSize, final IntBuffer length, final ByteBuffer name)
	{
		// A null name is treated as empty, which writes no bytes and a length of 0.
		final byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
		// At most bufSize - 1 bytes are kept, e.g. "uColor" (6 bytes) with bufSize 4 writes "uCo"
		// and length 3; with bufSize 1 nothing is written and length is 0.
		final int n = Math.min(bytes.length, bufSize - 1);
		for (int i = 0; i < n; i++)
		{
			// Absolute puts from index 0, so name's position is not moved and any earlier bytes
			// beyond n stay as they were.
			name.put(i, bytes[i]);
		}
		// Length goes into index 0 whatever length's position is.
		length.put(0, n);
	}
	
	@Override
	public int glGetUniformLocation(final int program, final String name)
	{
		return GLES20.glGetUniformLocation(program, name);
	}
	
	@Override
	public void glUniform(final int location, final int x)
	{
		GLES20.glUniform1i(location, x);
	}
	
	@Override
	public void glUniform(final int location, final float x)
	{
		GLES20.glUniform1f(location, x);
	}
	
	@Override
	public void glUniform(final int location, final float x, final float y)
	{
		GLES20.glUniform2f(location, x, y);
	}
	
	@Override
	public void glUniform(final int location, final float x, final float y, final float z)
	{
		GLES20.glUniform3f(location, x, y, z);
	}
	
	@Override
	public void glUniform(final int location, final float x, final float y, final float z, final float w)
	{
		GLES20.glUniform4f(location, x, y, z, w);
	}
	
	@Override
	public void glUniformMatrix3(final int location, final int count, final boolean transpose, final FloatBuffer value)
	{
		GLES20.glUniformMatrix3fv(location, count, transpose, value);
	}
	
	@Override
	public void glUniformMatrix4(final int location, final int count, final boolean transpose, final FloatBuffer value)
	{
		GLES20.glUniformMatrix4fv(location, count, transpose, value);
	}
	
	@Override
	public void glDispatchCompute(final int groupsX, final int groupsY, final int groupsZ)
	{
		// Compute needs ES 3.1; on older contexts the dispatch is dropped without error.
		if ( version >= 31 )
		{
			GLES31.glDispatchCompute(groupsX, groupsY, groupsZ);
		}
	}
}

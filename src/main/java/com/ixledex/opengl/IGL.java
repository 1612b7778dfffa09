package com.ixledex.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * One OpenGL context. The glc calls set fixed-function state (matrices, lights, material, color);
 * {@link #getGLc()} gives the state mirror kept for this context.
 * 
 * The constants ({@link GL}) take the standard OpenGL (ES) values. Calls that the context has no form for
 * (for example the fixed-function ones without {@link GLApiExt#fixedPipeline}) are ignored.
 */
public interface IGL extends GL
{
	GLc getGLc();
	
	boolean isSupported(GLApiExt ext);
	
	void glViewport(int x, int y, int width, int height);
	
	void glEnable(int cap);
	
	void glDisable(int cap);
	
	void glGetFloat(int pname, FloatBuffer params);
	
	void glcLoadProjection(FloatBuffer matrix);
	
	void glcLoadModelview(FloatBuffer matrix);
	
	void glcLightModel(int pname, FloatBuffer params);
	
	void glcLightModel(int pname, float param);
	
	void glcLight(int light, int pname, FloatBuffer params);
	
	void glcLight(int light, int pname, float param);
	
	void glcMaterial(int face, int pname, FloatBuffer params);
	
	void glcMaterial(int face, int pname, float param);
	
	void glcColor(byte r, byte g, byte b, byte a);
	
	// -- state
	
	void glBlendFunc(int sfactor, int dfactor);
	
	void glBlendEquation(int mode);
	
	void glAlphaFunc(int func, float ref);
	
	void glDepthMask(boolean flag);
	
	void glColorMask(boolean red, boolean green, boolean blue, boolean alpha);
	
	void glCullFace(int mode);
	
	/** Desktop OpenGL only; OpenGL ES always fills. */
	void glPolygonMode(int face, int mode);
	
	void glPolygonOffset(float factor, float units);
	
	void glLineWidth(float width);
	
	void glPointSize(float size);
	
	void glClear(int mask);
	
	void glClearColor(float red, float green, float blue, float alpha);
	
	void glActiveTexture(int texture);
	
	void glBindTexture(int target, int texture);
	
	void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels);
	
	// -- textures (the upload that texture.TextureList hands to its TextureLoader)
	
	int glGenTexture();
	
	void glDeleteTexture(int texture);
	
	boolean glIsTexture(int texture);
	
	void glTexParameter(int target, int pname, int param);
	
	void glPixelStore(int pname, int param);
	
	/** @param pixels null only reserves the level. */
	void glTexImage2D(int target, int level, int internalFormat, int width, int height, int format, int type, Buffer pixels);
	
	/** Uploads data's remaining bytes. */
	void glCompressedTexImage2D(int target, int level, int internalFormat, int width, int height, ByteBuffer data);
	
	/** OpenGL ES 2.0 on; ES 1.1 generates mipmaps through glTexParameter(GL_GENERATE_MIPMAP). */
	void glGenerateMipmap(int target);
	
	// -- buffers
	
	int glGenBuffer();
	
	void glDeleteBuffer(int buffer);
	
	void glBindBuffer(int target, int buffer);
	
	/** @param data the first size bytes are uploaded; null only reserves them. */
	void glBufferData(int target, int size, Buffer data, int usage);
	
	void glBufferSubData(int target, int offset, ByteBuffer data);
	
	/** Maps the whole buffer bound to target; null if it can't be mapped. */
	ByteBuffer glMapBuffer(int target, int access);
	
	boolean glUnmapBuffer(int target);
	
	// -- vertex array objects
	
	/** @return the new name, or 0 when the context has no vertex array objects. */
	int glGenVertexArray();
	
	void glBindVertexArray(int array);
	
	void glDeleteVertexArray(int array);
	
	// -- framebuffer objects (renderer.deferred.Framebuffer; OpenGL ES 2.0 on)
	
	int glGenFramebuffer();
	
	void glDeleteFramebuffer(int framebuffer);
	
	void glBindFramebuffer(int target, int framebuffer);
	
	void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
	
	void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);
	
	int glCheckFramebufferStatus(int target);
	
	int glGenRenderbuffer();
	
	void glDeleteRenderbuffer(int renderbuffer);
	
	void glBindRenderbuffer(int target, int renderbuffer);
	
	void glRenderbufferStorage(int target, int internalformat, int width, int height);
	
	/** Several color attachments at once; OpenGL ES 3.0 on, ignored before. */
	void glDrawBuffers(int[] buffers);
	
	// -- fixed-function client arrays
	
	void glEnableClientState(int array);
	
	void glDisableClientState(int array);
	
	void glVertexPointer(int size, int type, int stride, int offset);
	
	void glVertexPointer(int size, int type, int stride, FloatBuffer pointer);
	
	void glNormalPointer(int type, int stride, int offset);
	
	void glNormalPointer(int type, int stride, FloatBuffer pointer);
	
	void glColorPointer(int size, int type, int stride, int offset);
	
	void glColorPointer(int size, int type, int stride, ByteBuffer pointer);
	
	void glTexCoordPointer(int size, int type, int stride, int offset);
	
	void glTexCoordPointer(int size, int type, int stride, FloatBuffer pointer);
	
	// -- vertex attributes
	
	void glEnableVertexAttribArray(int index);
	
	void glDisableVertexAttribArray(int index);
	
	void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long offset);
	
	void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, FloatBuffer pointer);
	
	void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, ByteBuffer pointer);
	
	void glVertexAttribDivisor(int index, int divisor);
	
	int glGetAttribLocation(int program, String name);
	
	// -- drawing
	
	void glDrawElements(int mode, int count, int type, ShortBuffer indices);
	
	void glDrawElements(int mode, int count, int type, IntBuffer indices);
	
	void glDrawElements(int mode, int count, int type, int offset);
	
	void glDrawElementsInstanced(int mode, int count, int type, int offset, int instances);
	
	// -- programs
	
	int glCreateShader(int type);
	
	void glShaderSource(int shader, String source);
	
	void glCompileShader(int shader);
	
	void glGetShader(int shader, int pname, IntBuffer params);
	
	String glGetShaderInfoLog(int shader);
	
	void glDeleteShader(int shader);
	
	int glCreateProgram();
	
	void glAttachShader(int program, int shader);
	
	void glLinkProgram(int program);
	
	void glValidateProgram(int program);
	
	void glGetProgram(int program, int pname, IntBuffer params);
	
	String glGetProgramInfoLog(int program);
	
	void glDeleteProgram(int program);
	
	void glUseProgram(int program);
	
	/** Writes the name into name and its length into length.get(0). */
	void glGetActiveUniform(int program, int index, int bufSize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name);
	
	/** Writes the name into name and its length into length.get(0). */
	void glGetActiveAttrib(int program, int index, int bufSize, IntBuffer length, IntBuffer size, IntBuffer type, ByteBuffer name);
	
	int glGetUniformLocation(int program, String name);
	
	void glUniform(int location, int x);
	
	void glUniform(int location, float x);
	
	void glUniform(int location, float x, float y);
	
	void glUniform(int location, float x, float y, float z);
	
	void glUniform(int location, float x, float y, float z, float w);
	
	void glUniformMatrix3(int location, int count, boolean transpose, FloatBuffer value);
	
	void glUniformMatrix4(int location, int count, boolean transpose, FloatBuffer value);
	
	void glDispatchCompute(int groupsX, int groupsY, int groupsZ);
}

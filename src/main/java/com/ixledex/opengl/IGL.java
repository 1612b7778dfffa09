package com.ixledex.opengl;

import java.nio.FloatBuffer;

/**
 * One OpenGL context. The glc calls set fixed-function state (matrices, lights, material, color);
 * {@link #getGLc()} gives the state mirror kept for this context.
 */
public interface IGL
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
	
	void glcLight(int light, int pname, FloatBuffer params);
	
	void glcLight(int light, int pname, float param);
	
	void glcMaterial(int face, int pname, FloatBuffer params);
	
	void glcMaterial(int face, int pname, float param);
	
	void glcColor(byte r, byte g, byte b, byte a);
}

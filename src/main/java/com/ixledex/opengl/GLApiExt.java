package com.ixledex.opengl;

/**
 * Optional features of a GL context, asked with {@link IGL#isSupported(GLApiExt)}.
 */
public enum GLApiExt
{
	/** Fixed-function matrices, lights and materials (OpenGL ES 1.x). */
	fixedPipeline
}

package com.ixledex.opengl.helper;

import com.ixledex.opengl.IGL;

/**
 * An object that holds GL resources (buffers, textures, programs, framebuffers) and frees them on
 * the context that created them.
 */
public interface IDestroyable
{
	void destroy(IGL gl);
}

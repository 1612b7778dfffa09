package com.ixledex.texture;

import android.opengl.GLES20;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: texture objects of a GL context that Robolectric's GLES20 doesn't keep (it gives
 * no texture ids), and the context's extension string.
 */
@Implements(GLES20.class)
public class ShadowGLES20Textures
{
	static final Set<Integer> textures = new HashSet<>();
	static String extensions = "";
	private static int lastId;
	
	@Implementation
	protected static void glGenTextures(int n, int[] ids, int offset)
	{
		for (int i = 0; i < n; i++)
			textures.add(ids[offset + i] = ++lastId);
	}
	
	@Implementation
	protected static boolean glIsTexture(int id)
	{
		return textures.contains(id);
	}
	
	@Implementation
	protected static void glDeleteTextures(int n, int[] ids, int offset)
	{
		for (int i = 0; i < n; i++)
			textures.remove(ids[offset + i]);
	}
	
	@Implementation
	protected static String glGetString(int name)
	{
		return extensions;
	}
}

package com.ixledex.texture;

import android.opengl.GLES20;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;

import java.nio.ByteBuffer;

/**
 * Uploads textures to the GL context. IGL holds no texture-object calls, so creating, filling,
 * setting up and deleting textures go to GLES20 of the current GL thread's context, the one that
 * the IGL passed in (AndroidGL) also reaches; binding goes through the IGL.
 */
public class TextureLoader
{
	private static final int GL_COMPRESSED_RGB_S3TC_DXT1 = 0x83F0, GL_COMPRESSED_RGBA_S3TC_DXT3 = 0x83F2,
		GL_COMPRESSED_RGBA_S3TC_DXT5 = 0x83F3, GL_ETC1_RGB8 = 0x8D64, GL_COMPRESSED_RED_RGTC1 = 0x8DBB,
		GL_COMPRESSED_RG_RGTC2 = 0x8DBD, GL_COMPRESSED_LUMINANCE_LATC1 = 0x8C70,
		GL_COMPRESSED_LUMINANCE_ALPHA_LATC2 = 0x8C72, GL_COMPRESSED_LUMINANCE_ALPHA_3DC = 0x8837;
	
	private static final int[] UNCOMPRESSED = { GLES20.GL_LUMINANCE, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_RGB, GLES20.GL_RGBA };
	
	/**
	 * The GL format of a texture: gray, gray-alpha, RGB or RGBA, or the compressed format, ATI1/2
	 * as RGTC where the context has it, else LATC (or 3DC for ATI2).
	 */
	private static int getGlFormat(IGL gl, ITexture texture)
	{
		switch (TextureUtils.getFormat(texture))
		{
			case DXT1:
				return GL_COMPRESSED_RGB_S3TC_DXT1;
			case DXT3:
				return GL_COMPRESSED_RGBA_S3TC_DXT3;
			case DXT5:
				return GL_COMPRESSED_RGBA_S3TC_DXT5;
			case ETC1:
				return GL_ETC1_RGB8;
			case ATI1:
				return gl.isSupported(GLApiExt.textureCompressedRgtc) ? GL_COMPRESSED_RED_RGTC1 : GL_COMPRESSED_LUMINANCE_LATC1;
			case ATI2:
				return gl.isSupported(GLApiExt.textureCompressedRgtc) ? GL_COMPRESSED_RG_RGTC2
					: gl.isSupported(GLApiExt.textureCompressedLatc) ? GL_COMPRESSED_LUMINANCE_ALPHA_LATC2 : GL_COMPRESSED_LUMINANCE_ALPHA_3DC;
			default:
				return UNCOMPRESSED[texture.getNumChannels() - 1];
		}
	}
	
	/**
	 * Fills texture id with every level of every texture (six make a cube map) and sets its
	 * filters and wrapping.
	 */
	private static void upload(IGL gl, TextureID id, ITexture[] textures, TextureParam param)
	{
		final ITexture first = textures[0];
		final int format = getGlFormat(gl, first);
		final boolean compressed = first instanceof ITextureCompressed;
		int size = 0;
		gl.glBindTexture(id.target, id.id);
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		for (int t = 0; t < textures.length; t++)
		{
			final int target = textures.length == 6 ? GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + t : id.target;
			for (int level = 0; level < textures[t].getNumLevels(); level++)
			{
				final byte[] data = new byte[textures[t].getSizeInBytes(level)];
				textures[t].getRaw(0, level, data);
				final ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).put(data);
				buffer.flip();
				final int w = Math.max(1, first.getWidth() >> level), h = Math.max(1, first.getHeight() >> level);
				if (compressed)
					GLES20.glCompressedTexImage2D(target, level, format, w, h, 0, data.length, buffer);
				else
					GLES20.glTexImage2D(target, level, format, w, h, 0, format, GLES20.GL_UNSIGNED_BYTE, buffer);
				size += data.length;
			}
		}
		if (param.isMipmap() && first.getNumLevels() == 1 && !compressed)
			GLES20.glGenerateMipmap(id.target);
		GLES20.glTexParameteri(id.target, GLES20.GL_TEXTURE_MIN_FILTER, param.getMinFilter());
		GLES20.glTexParameteri(id.target, GLES20.GL_TEXTURE_MAG_FILTER, param.getMagFilter());
		GLES20.glTexParameteri(id.target, GLES20.GL_TEXTURE_WRAP_S, param.getWrapS());
		GLES20.glTexParameteri(id.target, GLES20.GL_TEXTURE_WRAP_T, param.getWrapT());
		gl.glBindTexture(id.target, 0);
		id.setFormatAndSize(format, size);
	}
	
	/**
	 * @return The new texture's id (its name is set by the caller), or <code>null</code> when the
	 * context gives no texture object.
	 */
	public TextureID loadTexture(IGL gl, ITexture[] textures, TextureParam param, TextureID.RgbMode rgbMode,
		TextureID.AlphaMode alphaMode)
	{
		final int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		if (ids[0] == 0)
			return null;
		final int target = textures.length == 6 ? GLES20.GL_TEXTURE_CUBE_MAP : param.getTarget();
		final ITexture first = textures[0];
		final TextureID id = new TextureID(null, ids[0], target, first.getWidth(), first.getHeight(), first.getDepth(), rgbMode, alphaMode);
		upload(gl, id, textures, param);
		return id;
	}
	
	public boolean isTexture(IGL gl, TextureID id)
	{
		return id != null && id.id != 0 && GLES20.glIsTexture(id.id);
	}
	
	/**
	 * Fills an existing texture again with new data.
	 */
	public boolean reloadTexture(IGL gl, TextureID id, ITexture[] textures, TextureParam param)
	{
		if (!isTexture(gl, id))
			return false;
		upload(gl, id, textures, param);
		id.set(id.getName(), textures[0].getWidth(), textures[0].getHeight());
		return true;
	}
	
	public void unloadTexture(IGL gl, TextureID id)
	{
		GLES20.glDeleteTextures(1, new int[] { id.id }, 0);
	}
}

package com.ixledex.renderer.deferred;

import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.TextureID;

/**
 * The image behind one attachment of a {@link Framebuffer}: a texture that later passes can sample,
 * or a renderbuffer that is only drawn into. Its storage is made by the framebuffer's init, at the
 * framebuffer's size. The public fields are what pipeline files describe a target with.
 */
public class RenderTarget
{
	public enum Type
	{
		Texture,
		Renderbuffer
	}
	
	private static final int GL_TEXTURE_2D = 0x0DE1;
	private static final int GL_RENDERBUFFER = 0x8D41;
	
	public Type type = Type.Texture;
	public GLEnums.Format format = GLEnums.Format.RGBA;
	public GLEnums.DataType dataType = GLEnums.DataType.UByte;
	
	private TextureID texture;
	private int renderbuffer;
	private int width;
	private int height;
	
	public RenderTarget()
	{
	}
	
	public RenderTarget(final Type type, final GLEnums.Format format, final GLEnums.DataType dataType)
	{
		this.type = type;
		this.format = format;
		this.dataType = dataType;
	}
	
	public final boolean isTexture()
	{
		return this.type == Type.Texture;
	}
	
	/**
	 * @return <code>null</code> for a renderbuffer, or before the framebuffer's init.
	 */
	public final TextureID getTexture()
	{
		return this.texture;
	}
	
	public final int getWidth()
	{
		return this.width;
	}
	
	public final int getHeight()
	{
		return this.height;
	}
	
	/**
	 * Makes (or remakes at the new size) the storage and attaches it to the framebuffer bound to
	 * GL_FRAMEBUFFER.
	 */
	final void init(final IGL gl, final GLEnums.Attachment attachment, final int width, final int height)
	{
		destroy(gl);
		this.width = width;
		this.height = height;
		if (isTexture())
		{
			final int id = gl.glGenTexture();
			gl.glBindTexture(GL_TEXTURE_2D, id);
			gl.glTexParameter(GL_TEXTURE_2D, 0x2801, 0x2600); // GL_TEXTURE_MIN_FILTER, GL_NEAREST
			gl.glTexParameter(GL_TEXTURE_2D, 0x2800, 0x2600); // GL_TEXTURE_MAG_FILTER, GL_NEAREST
			gl.glTexParameter(GL_TEXTURE_2D, 0x2802, 0x812F); // GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE
			gl.glTexParameter(GL_TEXTURE_2D, 0x2803, 0x812F); // GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE
			gl.glTexImage2D(GL_TEXTURE_2D, 0, this.format.glValue, width, height, this.format.glValue, this.dataType.glValue, null);
			gl.glBindTexture(GL_TEXTURE_2D, 0);
			gl.glFramebufferTexture2D(Framebuffer.GL_FRAMEBUFFER, attachment.glValue, GL_TEXTURE_2D, id, 0);
			this.texture = new TextureID(attachment.name(), id, GL_TEXTURE_2D, width, height, 1, TextureID.RgbMode.Rgb, TextureID.AlphaMode.No);
		}
		else
		{
			this.renderbuffer = gl.glGenRenderbuffer();
			gl.glBindRenderbuffer(GL_RENDERBUFFER, this.renderbuffer);
			gl.glRenderbufferStorage(GL_RENDERBUFFER, storageFormat(attachment), width, height);
			gl.glBindRenderbuffer(GL_RENDERBUFFER, 0);
			gl.glFramebufferRenderbuffer(Framebuffer.GL_FRAMEBUFFER, attachment.glValue, GL_RENDERBUFFER, this.renderbuffer);
		}
	}
	
	/**
	 * GL_DEPTH_COMPONENT16, GL_STENCIL_INDEX8 or GL_RGBA8.
	 */
	private static int storageFormat(final GLEnums.Attachment attachment)
	{
		switch (attachment)
		{
		case Depth:
			return 0x81A5;
		case Stencil:
			return 0x8D48;
		default:
			return 0x8058;
		}
	}
	
	final void destroy(final IGL gl)
	{
		if (this.texture != null)
		{
			gl.glDeleteTexture(this.texture.id);
			this.texture = null;
		}
		if (this.renderbuffer != 0)
		{
			gl.glDeleteRenderbuffer(this.renderbuffer);
			this.renderbuffer = 0;
		}
	}
}

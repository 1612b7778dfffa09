package com.ixledex.renderer.deferred;

import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;

/**
 * The geometry buffer of deferred shading: the scene's view-space normals and depth in one color
 * texture (sampled as normalPosTex by the light pass), with a depth renderbuffer for the depth test.
 */
public final class GBuffer extends Framebuffer
{
	/**
	 * Adds the targets; their storage comes with init.
	 * 
	 * @return this.
	 */
	public final Framebuffer create(final IGL gl)
	{
		addRenderTarget(new RenderTarget(RenderTarget.Type.Texture, GLEnums.Format.RGBA, GLEnums.DataType.UByte), GLEnums.Attachment.Color0);
		addRenderTarget(new RenderTarget(RenderTarget.Type.Renderbuffer, GLEnums.Format.RGBA, GLEnums.DataType.UByte), GLEnums.Attachment.Depth);
		return this;
	}
	
	/**
	 * @return the normal and position texture of a framebuffer that {@link #create} filled.
	 */
	public static RenderTarget getNormalPos(final Framebuffer gBuffer)
	{
		return gBuffer.getRenderTarget(GLEnums.Attachment.Color0);
	}
}

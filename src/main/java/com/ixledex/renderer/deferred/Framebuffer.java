package com.ixledex.renderer.deferred;

import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.IGL;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

/**
 * A framebuffer object and its render targets, one per attachment. Targets are added first; init
 * makes the GL object and the targets' storage at the given size, start binds it for drawing and
 * end binds the default framebuffer back.
 */
public class Framebuffer
{
	static final int GL_FRAMEBUFFER = 0x8D40;
	private static final int GL_FRAMEBUFFER_COMPLETE = 0x8CD5;
	
	private final EnumMap<Attachment, RenderTarget> targets = new EnumMap<Attachment, RenderTarget>(Attachment.class);
	/** Targets taken out of an attachment whose storage is freed at the next init or destroy. */
	private final List<RenderTarget> replaced = new ArrayList<RenderTarget>();
	/** The color attachments drawn at once, or null for Color0 alone. */
	private Attachment[] mrtAttachments;
	private int id;
	private int width;
	private int height;
	private boolean complete;
	
	public final void addRenderTarget(final RenderTarget target, final Attachment attachment)
	{
		final RenderTarget previous = this.targets.put(attachment, target);
		if (previous != null && previous != target)
			this.replaced.add(previous);
	}
	
	private void destroyReplaced(final IGL gl)
	{
		for (final RenderTarget target : this.replaced)
			target.destroy(gl);
		this.replaced.clear();
	}
	
	/**
	 * Adds the target; once the framebuffer was made, the storage is remade at its size.
	 */
	public final void attach(final IGL gl, final RenderTarget target, final Attachment attachment)
	{
		addRenderTarget(target, attachment);
		if (this.id != 0)
			init(gl, this.width, this.height);
	}
	
	public final RenderTarget getRenderTarget(final Attachment attachment)
	{
		return this.targets.get(attachment);
	}
	
	public final Set<Attachment> getAttachments()
	{
		return this.targets.keySet();
	}
	
	public final void setMRTAttachments(final Attachment[] attachments)
	{
		this.mrtAttachments = attachments;
	}
	
	/**
	 * Makes the framebuffer and the storage of every target at this size.
	 * 
	 * @return <code>true</code> if GL reports the framebuffer complete.
	 */
	public final boolean init(final IGL gl, final int width, final int height)
	{
		this.width = width;
		this.height = height;
		destroyReplaced(gl);
		if (this.id == 0)
			this.id = gl.glGenFramebuffer();
		gl.glBindFramebuffer(GL_FRAMEBUFFER, this.id);
		for (final java.util.Map.Entry<Attachment, RenderTarget> entry : this.targets.entrySet())
			entry.getValue().init(gl, entry.getKey(), width, height);
		this.complete = this.id != 0 && gl.glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE;
		gl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
		return this.complete;
	}
	
	/**
	 * @return <code>true</code> once init made a complete framebuffer, until destroy.
	 */
	public final boolean isValid(final IGL gl)
	{
		return this.complete;
	}
	
	public final void start(final IGL gl)
	{
		gl.glBindFramebuffer(GL_FRAMEBUFFER, this.id);
		if (this.mrtAttachments != null)
		{
			final int[] buffers = new int[this.mrtAttachments.length];
			for (int i = 0; i < buffers.length; i++)
				buffers[i] = this.mrtAttachments[i].glValue;
			gl.glDrawBuffers(buffers);
		}
	}
	
	public final void end(final IGL gl)
	{
		gl.glBindFramebuffer(GL_FRAMEBUFFER, 0);
	}
	
	public final void destroy(final IGL gl)
	{
		for (final RenderTarget target : this.targets.values())
			target.destroy(gl);
		destroyReplaced(gl);
		if (this.id != 0)
		{
			gl.glDeleteFramebuffer(this.id);
			this.id = 0;
		}
		this.complete = false;
	}
	
	public final int getWidth()
	{
		return this.width;
	}
	
	public final int getHeight()
	{
		return this.height;
	}
}

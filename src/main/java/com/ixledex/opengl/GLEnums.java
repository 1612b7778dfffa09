package com.ixledex.opengl;

/**
 * GL values that framebuffers and render targets are described with.
 */
public final class GLEnums
{
	private GLEnums()
	{
	}
	
	/**
	 * Where a render target is attached in a framebuffer.
	 */
	public enum Attachment
	{
		Color0(0x8CE0),
		Color1(0x8CE1),
		Color2(0x8CE2),
		Color3(0x8CE3),
		Color4(0x8CE4),
		Color5(0x8CE5),
		Color6(0x8CE6),
		Color7(0x8CE7),
		Depth(0x8D00),
		Stencil(0x8D20);
		
		/** GL_COLOR_ATTACHMENTi, GL_DEPTH_ATTACHMENT or GL_STENCIL_ATTACHMENT. */
		public final int glValue;
		
		private Attachment(final int glValue)
		{
			this.glValue = glValue;
		}
	}
	
	/**
	 * Pixel format of a render target.
	 */
	public enum Format
	{
		RGBA(0x1908);
		
		public final int glValue;
		
		private Format(final int glValue)
		{
			this.glValue = glValue;
		}
	}
	
	/**
	 * Component type of a render target.
	 */
	public enum DataType
	{
		UByte(0x1401);
		
		public final int glValue;
		
		private DataType(final int glValue)
		{
			this.glValue = glValue;
		}
	}
}

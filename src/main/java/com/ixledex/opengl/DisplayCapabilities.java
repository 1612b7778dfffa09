package com.ixledex.opengl;

/**
 * The frame buffer a scene target asks the platform for: bits per channel, depth and stencil bits,
 * and the number of samples for multisampling.
 */
public final class DisplayCapabilities
{
	private final int redBits;
	private final int greenBits;
	private final int blueBits;
	private final int alphaBits;
	private final int depthBits;
	private final int stencilBits;
	private final int samples;
	/** Set once the samples were granted through NVIDIA's coverage sampling (CSAA) attributes. */
	private boolean nvCsaa;
	
	public DisplayCapabilities(final int redBits, final int greenBits, final int blueBits, final int alphaBits, final int depthBits, final int stencilBits, final int samples)
	{
		this.redBits = redBits;
		this.greenBits = greenBits;
		this.blueBits = blueBits;
		this.alphaBits = alphaBits;
		this.depthBits = depthBits;
		this.stencilBits = stencilBits;
		this.samples = samples;
	}
	
	public final int getNumRedBits()
	{
		return this.redBits;
	}
	
	public final int getNumGreenBits()
	{
		return this.greenBits;
	}
	
	public final int getNumBlueBits()
	{
		return this.blueBits;
	}
	
	public final int getNumAlphaBits()
	{
		return this.alphaBits;
	}
	
	public final int getNumDepthBits()
	{
		return this.depthBits;
	}
	
	public final int getNumStencilBits()
	{
		return this.stencilBits;
	}
	
	public final int getNumSamples()
	{
		return this.samples;
	}
	
	/**
	 * Records that the samples come from the coverage sampling attributes.
	 */
	public final void useNvCsaa()
	{
		this.nvCsaa = true;
	}
}

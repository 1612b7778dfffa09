package com.ixledex.renderer;

import com.ixledex.texture.TextureID;

import java.util.HashMap;
import java.util.Map;

/**
 * Textures bound to sampler names. The renderer's sampler state is what its shader binder sends
 * to the shader's sampler uniforms of the same names; passes lend theirs to it around a draw.
 */
public final class SamplerState
{
	private final HashMap<String, TextureID> samplers = new HashMap<String, TextureID>();
	
	public final void bindSampler(final String name, final TextureID texture)
	{
		this.samplers.put(name, texture);
	}
	
	public final void unbindSampler(final String name)
	{
		this.samplers.remove(name);
	}
	
	public final void unbindSamplers()
	{
		this.samplers.clear();
	}
	
	/**
	 * Binds every sampler of the other state here too.
	 */
	public final void bindSamplers(final SamplerState other)
	{
		this.samplers.putAll(other.samplers);
	}
	
	/**
	 * Unbinds here the sampler names that the other state binds.
	 */
	public final void unbindSamplers(final SamplerState other)
	{
		this.samplers.keySet().removeAll(other.samplers.keySet());
	}
	
	/**
	 * @return the live map of sampler names to textures.
	 */
	public final Map<String, TextureID> samplers()
	{
		return this.samplers;
	}
}

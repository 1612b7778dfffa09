/*
 * Adds an alpha mode, No by default, to the base surface state; clone and set copy it along with
 * that state.
 */
package com.ixledex.material;

import com.ixledex.texture.TextureID;

public class Surface extends AbstractSurface
{

	private TextureID.AlphaMode alphaMode = TextureID.AlphaMode.No;


	@Override
	public final Surface clone()
	{
		Surface clone = new Surface();
		clone.set(this);
		return clone;
	}


	public final TextureID.AlphaMode getAlphaMode()
	{
		return alphaMode;
	}


	public final void set(Surface surface)
	{
		super.set(surface);
		alphaMode = surface.alphaMode;
	}


	public final void setAlphaMode(TextureID.AlphaMode alphaMode)
	{
		this.alphaMode = alphaMode;
	}


}

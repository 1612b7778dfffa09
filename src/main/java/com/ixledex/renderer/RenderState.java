/*
 * Bundles the state a draw uses: depth test, depth write, blending, culling and a color. Every new
 * instance starts from setDefault, and clone copies each field, copying the color's values into
 * the clone's own Color4. The four static presets differ from the default only in their depth
 * flags.
 */
package com.ixledex.renderer;

import com.ixledex.math.Color4;
import com.ixledex.texture.TextureID;

public final class RenderState implements Cloneable 
{
	public boolean depthTest;
	public boolean depthWrite;
	public TextureID.AlphaMode blending;
	public Cull cull;
	
	/**
	 * Final, so the color is changed in place through set, never replaced.
	 */
	public final Color4 color = new Color4();
	
	public RenderState()
	{
		this.setDefault();
	}
	
	@Override
	public final RenderState clone()
	{
		RenderState clone = new RenderState();
		clone.depthTest = this.depthTest;
		clone.depthWrite = this.depthWrite;
		clone.blending = this.blending;
		clone.cull = this.cull;
		clone.color.set(this.color);
		return clone;
	}
	
	public final void setDefault()
	{
		this.depthTest = true;
		this.depthWrite = true;
		this.blending = TextureID.AlphaMode.No;
		this.color.set(Color4.white);
		this.cull = Cull.NONE;
	}
	
	/**
	 * Shared mutable instances; a change to one affects every user of that preset.
	 */
	public static final RenderState RENDERSTATE_DEFAULT = new RenderState();
	public static final RenderState RENDERSTATE_DEPTH_NOTEST = new RenderState();
	public static final RenderState RENDERSTATE_DEPTH_NOWRITE = new RenderState();
	public static final RenderState RENDERSTATE_DEPTH_NOTEST_NOWRITE = new RenderState();
	
	static
	{
		RENDERSTATE_DEPTH_NOTEST.depthTest = false;
		RENDERSTATE_DEPTH_NOWRITE.depthWrite = false;
		RENDERSTATE_DEPTH_NOTEST_NOWRITE.depthTest = false;
		RENDERSTATE_DEPTH_NOTEST_NOWRITE.depthWrite = false;
	}
	
	public enum Cull
	{
		NONE,
		FRONT,
		BACK,
		BOTH;
		
		private static Cull[] cachedValues = Cull.values();
		
		/**
		 * Builds the index from two bits that follow the declaration order: front gives 1 (FRONT),
		 * back gives 2 (BACK), both give 3 (BOTH), neither gives 0 (NONE).
		 */
		public final static Cull of(boolean front, boolean back)
		{
			int index = 0;
			index |= (front ? 1 : 0);
			index |= (back ? 2 : 0);
			
			return cachedValues[index];
		}
	}
}

/*
 * Describes a rectangular region of a texture, given as UV bounds, with an optional fixed pixel
 * size and nine-slice insets. Sizes come from the stored values when they are positive, otherwise
 * from the loaded texture's dimensions times the UV span. The scale9 UV getters turn inset pixels
 * into UV offsets by dividing by that size. The pixel getters pass values through UI.scale.
 */
package com.ixledex.ui;

import com.ixledex.math.MathFunc;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.widget.Insets;

public class Sprite
{
	public final Texture texture;
	/**
	 * Pixel size before UI scaling; a non-positive value means the size is derived from the
	 * texture region.
	 */
	private int width, height;
	/**
	 * UV bounds within the texture; either end may be the larger, since sizes use the absolute
	 * span.
	 */
	public final float	uStart,
						vStart,
						uEnd,
						vEnd;
	public final float	alpha = 1;

	private final Insets scale9Insets;

	public Sprite(Texture texture)
	{
		this(texture, new Insets());
	}

	public Sprite(Texture texture, int width, int height, float uStart,
				  float vStart, float uEnd,
				  float vEnd)
	{
		this(texture, width, height, uStart, vStart, uEnd, vEnd, new Insets());
	}

	public Sprite(Texture texture, int width, int height, float uStart,
				  float vStart, float uEnd,
				  float vEnd, Insets scale9Insets)
	{
		this.texture = texture;
		this.width = width;
		this.height = height;
		this.uStart = uStart;
		this.vStart = vStart;
		this.uEnd = uEnd;
		this.vEnd = vEnd;

		this.scale9Insets = scale9Insets;
	}

	public Sprite(Texture texture, int width, int height, Insets scale9Insets)
	{
		this(texture, width, height, 0, 0, 1, 1, scale9Insets);
	}

	public Sprite(Texture texture, Insets scale9Insets)
	{
		// Uses a -1 size with the full 0..1 UV range, so dimensions come from the texture until
		// setSizeOnLoad supplies them.
		this(texture, -1, -1, scale9Insets);
	}

	/**
	 * Unscaled width: the stored width when positive, otherwise the texture width times |uEnd -
	 * uStart|, truncated; a 256 px texture with U 0.25..0.5 gives 64. Returns 0 while Texture.get
	 * returns null.
	 */
	private final int computeWidth()
	{
		if(width > 0)
			return width;

		TextureID textureID = this.getTextureID();
		if(textureID == null) return 0;
		return (int)(textureID.getWidth() * MathFunc.abs(uEnd - uStart));
	}

	private final int computeHeight()
	{
		if(height > 0)
			return height;

		TextureID textureID = this.getTextureID();
		if(textureID == null) return 0;
		return (int)(textureID.getHeight() * MathFunc.abs(vEnd - vStart));
	}

	public final int getHeight()
	{
		if(height > 0) return UI.scale(computeHeight());

		TextureID textureID = this.getTextureID();
		if(textureID == null) return 0;
		return (int)(textureID.getHeight() * MathFunc.abs(vEnd - vStart));
	}

	public final int getScale9Bottom()
	{
		return UI.scale(scale9Insets.bottom);
	}

	public final int getScale9Height()
	{
		return UI.scale(scale9Insets.bottom) + UI.scale(scale9Insets.top);
	}

	public final int getScale9Left()
	{
		return UI.scale(scale9Insets.left);
	}

	public final int getScale9Right()
	{
		return UI.scale(scale9Insets.right);
	}

	public final int getScale9Top()
	{
		return UI.scale(scale9Insets.top);
	}

	protected float getScale9UEnd()
	{
		int width = computeWidth();
		return uEnd - scale9Insets.right * (uEnd - uStart) / width;
	}

	protected final float getScale9UStart()
	{
		int width = computeWidth();
		// Moves uStart inward by the left inset as a fraction of the unscaled width: uStart 0,
		// uEnd 1, width 64 and left 8 give 0.125. This expects computeWidth to be nonzero.
		return uStart + scale9Insets.left * (uEnd - uStart) / width;
	}

	protected float getScale9VEnd()
	{
		int height = computeHeight();
		// The top inset is taken off vEnd and the bottom inset is added to vStart, using the same
		// fraction-of-height rule as the U bounds.
		return vEnd - scale9Insets.top * (vEnd - vStart) / height;
	}

	protected final float getScale9VStart()
	{
		int height = computeHeight();
		return vStart + scale9Insets.bottom * (vEnd - vStart) / height;
	}

	public final int getScale9Width()
	{
		return (UI.scale(scale9Insets.left) + UI.scale(scale9Insets.right));
	}

	public final Texture getTexture()
	{
		return texture;
	}

	public final TextureID getTextureID()
	{
		return texture.get();
	}

	public final int getWidth()
	{
		// Only a stored width goes through UI.scale; the texture-derived branch below returns the
		// unscaled value.
		if(width > 0) return UI.scale(computeWidth());

		TextureID textureID = this.getTextureID();
		if(textureID == null) return 0;
		return (int)(textureID.getWidth() * MathFunc.abs(uEnd - uStart));
	}

	public final boolean hasScale9Border()
	{
		return scale9Insets.hasBorder();
	}

	public final void setSizeOnLoad(int width, int height)
	{
		// Allowed only while both stored sizes are non-positive, so a size is set at most once and
		// never replaces one given to a constructor.
		if(this.width > 0 || this.height > 0) throw new IllegalStateException();

		this.width = width;
		this.height = height;
	}
}

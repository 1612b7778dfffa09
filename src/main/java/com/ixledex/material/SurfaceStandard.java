package com.ixledex.material;

import com.ixledex.math.Color3;
import com.ixledex.math.MathFunc;
import com.ixledex.texture.TextureID;

import java.util.Objects;

/**
 * The standard surface type, describing the light reflection properties.
 */
public final class SurfaceStandard extends AbstractSurface
{

	/**
	 * Also the upper bound in setShininess, so shininess always stays within 0 to 128.
	 */
	private static final float SHININESS_DEFAULT = 128f;
	private static final float TRANSPARENCY_DEFAULT = 0f;

	/** Effect this surface has under ambient light or the color it emits under ambient light. */
	public final Color3 ambient = new Color3();

	/** Color this surface reflects under diffuse light. */
	public final Color3 diffuse = new Color3(1f, 1f, 1f);

	/** Color this surface emits or reflects (depending on its illumination model). */
	public final Color3 emission = new Color3();

	/** Color this surface reflects under specular light. */
	public final Color3 specular = new Color3();

	private float shininess = SHININESS_DEFAULT;
	private float transparency = TRANSPARENCY_DEFAULT;

	/**
	 * Bit flags: 1 uses diffuse alpha, 2 forces alpha test, 4 makes the surface two-sided, 8 makes
	 * it receive light. MaterialStandard stores them as one int.
	 */
	protected int flags = 0;


	/**
	 * Standard surfaces may be instantiated by the internal framework only.
	 */
	SurfaceStandard()
	{
	}


	/**
	 * Returns true if the specified color is almost completely black.
	 * Practically the result is true if each of r, g, b is less or equal 1 (in 0-255 color range).
	 *
	 * @param c The color to test.
	 * @return True or false.
	 */
	private static final boolean isNearBlack(Color3 c)
	{
		float valueCap = 0.003921569f;
		return (c.r <= valueCap) && (c.g <= valueCap) && (c.b <= valueCap);
	}


	@Override
	public final SurfaceStandard clone()
	{
		SurfaceStandard clone = new SurfaceStandard();
		clone.set(this);
		return clone;
	}


	@Override
	public final boolean equals(Object o)
	{
		if (this == o) return true;
		// Requires the exact same class, so a subclass instance never compares equal.
		if (o == null || getClass() != o.getClass()) return false;

		SurfaceStandard that = (SurfaceStandard) o;
		// Floats are compared exactly here. equalsForMerge is the variant that tolerates small
		// differences.
		return
			(ambient.equals(that.ambient)) &&
				(diffuse.equals(that.diffuse)) &&
				(specular.equals(that.specular)) &&
				(emission.equals(that.emission)) &&
				(shininess == that.shininess) &&
				(transparency == that.transparency) &&
				(flags == that.flags) &&
				(Objects.equals(maps, that.maps))
			;
	}


	/**
	 * Determines if this surface type equals the specified type for the purpose of merging.
	 * Certain small deviations are allowed.
	 *
	 * @param other The surface type to compare.
	 * @return True if both surface types equal.
	 */
	public final boolean equalsForMerge(SurfaceStandard other)
	{
		if (this == other) return true;

		Color3 difference = new Color3();
		// Each color channel may differ by up to the near-black cap. Shininess may differ by up to
		// 1, and transparency by up to 0.01, so 0.50 and 0.505 merge. Flags and maps must match
		// exactly.
		return
			(isNearBlack(difference.distance(this.ambient, other.ambient))) &&
				(isNearBlack(difference.distance(this.diffuse, other.diffuse))) &&
				(isNearBlack(difference.distance(this.specular, other.specular))) &&
				(isNearBlack(difference.distance(this.emission, other.emission))) &&
				(MathFunc.abs(this.shininess - other.shininess) <= 1f) &&
				(MathFunc.abs(this.transparency - other.transparency) <= 0.01f) &&
				(this.flags == other.flags) &&
				(Objects.equals(this.maps, other.maps))
			;
	}


	/**
	 * Returns the alpha test/blend mode to blend this material over the background.
	 *
	 * @param opaque If true, the opacity map is taken into account first.
	 * @return The alpha mode to use.
	 */
	public final TextureID.AlphaMode getMapAlphaMode(boolean opaque)
	{
		// The opacity map wins. Rgb or Grey blend unless alpha test is forced, and BlackWhite
		// always tests. An opacity texture with no channel returns No without consulting the
		// diffuse map.
		if (opaque)
		{
			Map map = (Map) maps.get(Map.MapType.Opacity);
			if (map != null)
			{
				TextureID texture = map.getTextureID();
				if (texture != null)
				{
					final TextureID.RgbMode rgbMode = texture.getRgbChannelMode();
					switch (rgbMode)
					{
						case Rgb:
						case Grey:
							return (isForceAlphaTest() ? TextureID.AlphaMode.AlphaTest : TextureID.AlphaMode.AlphaBlend);
						case BlackWhite:
							return TextureID.AlphaMode.AlphaTest;
						case No:
							return TextureID.AlphaMode.No;
					}
				}
			}
		}

		// The diffuse texture's alpha is used only when flag bit 1 is set. Alpha modes other than
		// AlphaBlend and AlphaTest fall through to No.
		if (isUseDiffuseAlpha())
		{
			Map map = (Map) maps.get(Map.MapType.Diffuse);
			if (map != null)
			{
				TextureID texture = map.getTextureID();
				if (texture != null)
				{
					final TextureID.AlphaMode alphaChannelMode = texture.getAlphaChannelMode();
					switch (alphaChannelMode)
					{
						case AlphaBlend:
							return (isForceAlphaTest() ? TextureID.AlphaMode.AlphaTest : TextureID.AlphaMode.AlphaBlend);
						case AlphaTest:
							return TextureID.AlphaMode.AlphaTest;
					}
				}
			}
		}

		return TextureID.AlphaMode.No;
	}


	public final float getShininess()
	{
		return shininess;
	}


	public final float getTransparency()
	{
		return transparency;
	}


	public final boolean hasAlpha()
	{
		// Looks only at the transparency value, not at any opacity or diffuse map.
		return (transparency > 0f);
	}


	public final boolean isForceAlphaTest()
	{
		return ((flags & 2) != 0);
	}


	public final boolean isReceiveLight()
	{
		return ((flags & 8) != 0);
	}


	public final boolean isTwoSided()
	{
		return ((flags & 4) != 0);
	}


	public final boolean isUseDiffuseAlpha()
	{
		return ((flags & 1) != 0);
	}


	public final void set(SurfaceStandard data)
	{
		super.set(data);
		ambient.set(data.ambient);
		diffuse.set(data.diffuse);
		emission.set(data.emission);
		specular.set(data.specular);
		shininess = data.shininess;
		transparency = data.transparency;
		flags = data.flags;
	}


	public final void setForceAlphaTest(boolean enabled)
	{
		if (enabled)
			flags |= 2;
		else
			flags &= ~2;
	}


	public final void setReceiveLight(boolean enabled)
	{
		if (enabled)
			flags |= 8;
		else
			flags &= ~8;
	}


	public final void setShininess(float value)
	{
		// Clamped to 0 to 128: 200 becomes 128 and -5 becomes 0.
		shininess = MathFunc.clamp(value, 0f, SHININESS_DEFAULT);
	}


	public final void setTransparency(float value)
	{
		// Around zero and one we want to be able to clip the value:
		if (value > 0.98f)
			value = 1f;
		// After snapping, the stored value is 0, 1, or between 0.02 and 0.98. For example, 0.99
		// becomes 1 and 0.015 becomes 0. Values loaded by MaterialStandard.read pass through here
		// as well.
		transparency = (value < 0.02f) ? 0f : value;
	}


	public final void setTwoSided(boolean enabled)
	{
		if (enabled)
			flags |= 4;
		else
			flags &= ~4;
	}


	public final void setUseDiffuseAlpha(boolean enabled)
	{
		if (enabled)
			flags |= 1;
		else
			flags &= ~1;
	}


}

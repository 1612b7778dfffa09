package com.ixledex.opengl;

import com.ixledex.light.AttenuationFunction;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightModel;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.IVolume;

import java.util.Arrays;

/**
 * The values of one fixed-function light slot, read from an {@link ILight}. The start values are
 * OpenGL's defaults for a light other than GL_LIGHT0.
 */
public final class LightModel implements ILightModel
{
	public final float[] ambient = { 0f, 0f, 0f, 1f };
	public final float[] diffuse = { 0f, 0f, 0f, 1f };
	public final float[] specular = { 0f, 0f, 0f, 1f };
	/** w = 0 for a directional light. */
	public final float[] positionOrDirection = { 0f, 0f, 1f, 0f };
	public final float[] spotDirection = { 0f, 0f, -1f };
	/** Constant, linear and quadratic factors. */
	public final float[] attenuation = { 1f, 0f, 0f };
	/** In degrees; 180 means no cone. */
	public float spotCutoff = 180f;
	public float spotExponent = 0f;
	public AttenuationFunction attenuationFunction = AttenuationFunction.Standard;
	/** Reads the lights that {@link #getLightIntensityAt} is asked about; made on first use. */
	private LightModel probe;
	
	/**
	 * Back to the start values.
	 */
	public final void reset()
	{
		set(this.ambient, 0f, 0f, 0f, 1f);
		set(this.diffuse, 0f, 0f, 0f, 1f);
		set(this.specular, 0f, 0f, 0f, 1f);
		set(this.positionOrDirection, 0f, 0f, 1f, 0f);
		set(this.spotDirection, 0f, 0f, -1f, 0f);
		set(this.attenuation, 1f, 0f, 0f, 0f);
		this.spotCutoff = 180f;
		this.spotExponent = 0f;
	}
	
	/**
	 * The strongest diffuse component of the light, attenuated over the distance from a positional
	 * light to the nearest point of the volume.
	 */
	@Override
	public final float getLightIntensityAt(final ILight light, final IVolume volume)
	{
		if (this.probe == null)
			this.probe = new LightModel();
		final LightModel model = this.probe;
		model.reset();
		model.setLightProperties(light, false);
		final float intensity = Math.max(model.diffuse[0], Math.max(model.diffuse[1], model.diffuse[2]));
		if (model.getLightType() == LightType.Directional)
			return intensity;
		final Vec3 position = new Vec3().set(model.positionOrDirection);
		final float distance = volume.limitInVolume(new Vec3(), position).distance(position);
		return intensity * this.attenuationFunction.getAttenuationAt(distance, model.attenuation);
	}
	
	/**
	 * @return 8, the fixed pipeline's lights GL_LIGHT0 to GL_LIGHT7.
	 */
	@Override
	public final int getMaxNumLights()
	{
		return 8;
	}
	
	/**
	 * Reads every value of this model from the light. All properties are asked for, even after one
	 * was refused.
	 * 
	 * @return <code>false</code> if the light did not hand on one of them.
	 */
	@Override
	public final boolean setLightProperties(final ILight light, final boolean compatMode)
	{
		boolean result = true;
		result &= light.getProperty(this, LightProperty.ambient);
		result &= light.getProperty(this, LightProperty.diffuse);
		result &= light.getProperty(this, LightProperty.specular);
		result &= light.getProperty(this, LightProperty.positionOrDirection);
		result &= light.getProperty(this, LightProperty.spotDirection);
		result &= light.getProperty(this, LightProperty.spotCutoff);
		result &= light.getProperty(this, LightProperty.spotExponent);
		result &= light.getProperty(this, LightProperty.exponentialAttenuation);
		return result;
	}
	
	@Override
	public final boolean setLightProperty(final LightProperty property, final float x, final float y, final float z, final float w)
	{
		switch (property)
		{
		case ambient:
			set(this.ambient, x, y, z, w);
			break;
		case diffuse:
			set(this.diffuse, x, y, z, w);
			break;
		case specular:
			set(this.specular, x, y, z, w);
			break;
		case positionOrDirection:
			set(this.positionOrDirection, x, y, z, w);
			break;
		case spotDirection:
			set(this.spotDirection, x, y, z, w);
			break;
		case spotCutoff:
			this.spotCutoff = x;
			break;
		case spotExponent:
			this.spotExponent = x;
			break;
		case exponentialAttenuation:
			set(this.attenuation, x, y, z, w);
			break;
		default:
			return false;
		}
		return true;
	}
	
	/**
	 * Directional when w is 0, otherwise spot when the cutoff is not 180 degrees.
	 */
	public final LightType getLightType()
	{
		if (this.positionOrDirection[3] == 0f)
			return LightType.Directional;
		return this.spotCutoff != 180f ? LightType.Spot : LightType.Positional;
	}
	
	@Override
	public final boolean equals(final Object o)
	{
		if (!(o instanceof LightModel))
			return false;
		final LightModel that = (LightModel)o;
		return Arrays.equals(this.ambient, that.ambient)
			&& Arrays.equals(this.diffuse, that.diffuse)
			&& Arrays.equals(this.specular, that.specular)
			&& Arrays.equals(this.positionOrDirection, that.positionOrDirection)
			&& Arrays.equals(this.spotDirection, that.spotDirection)
			&& Arrays.equals(this.attenuation, that.attenuation)
			&& this.spotCutoff == that.spotCutoff
			&& this.spotExponent == that.spotExponent;
	}
	
	/**
	 * Copies as many of x, y, z and w as the array holds.
	 */
	private static void set(final float[] values, final float x, final float y, final float z, final float w)
	{
		final float[] all = { x, y, z, w };
		System.arraycopy(all, 0, values, 0, values.length);
	}
}

/*
 * Holds a light's values in model space plus view-space copies of its position and spot direction,
 * which updateToView recomputes with the view's modelview matrix. getProperty hands a receiver one
 * value at a time as up to four floats, mapping each LightProperty to a field. The kind of light
 * follows from the values: w = 0 gives a directional light, otherwise a cutoff other than 180
 * gives a spot. The cull flag set by the scene decides whether the light counts as active.
 */
package com.ixledex.light;

import com.ixledex.camera.View;
import com.ixledex.math.Color3;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.visibility.IVolume;

/**
 * A fixed-function light as model files describe it: position or direction, colors, spot cone and
 * attenuation. It has no bounding volume, so it reaches every object. The start values are
 * OpenGL's defaults for a light other than GL_LIGHT0.
 */
public class Light implements ILight
{
	private final Vec4 positionOrDirection = new Vec4(0f, 0f, 1f, 0f);
	/**
	 * Equals positionOrDirection until updateToView rewrites it.
	 */
	private final Vec4 viewPositionOrDirection = new Vec4(0f, 0f, 1f, 0f);
	private final Color3 ambient = new Color3(0f, 0f, 0f);
	private final Color3 diffuse = new Color3(0f, 0f, 0f);
	private final Color3 specular = new Color3(0f, 0f, 0f);
	private final Vec3 spotDirection = new Vec3(0f, 0f, -1f);
	private final Vec3 viewSpotDirection = new Vec3(0f, 0f, -1f);
	/**
	 * Any value other than 180 makes getLightType report Spot when w is not 0.
	 */
	private float spotCutoff = 180f;
	private float spotExponent;
	/** Constant, linear and quadratic factors. */
	private final float[] attenuation = { 1f, 0f, 0f };
	private boolean culled;
	
	public final void setPositionOrDirection(final Vec4 positionOrDirection)
	{
		this.positionOrDirection.set(positionOrDirection.x, positionOrDirection.y, positionOrDirection.z, positionOrDirection.w);
		// Both copies get the values, so the view copy holds the model values until updateToView
		// runs.
		this.viewPositionOrDirection.set(positionOrDirection.x, positionOrDirection.y, positionOrDirection.z, positionOrDirection.w);
	}
	
	public final Vec4 getPositionOrDirection()
	{
		return this.positionOrDirection;
	}
	
	public final void setAmbient(final Color3 ambient)
	{
		this.ambient.set(ambient);
	}
	
	public final void setDiffuse(final Color3 diffuse)
	{
		this.diffuse.set(diffuse);
	}
	
	public final void setSpecular(final Color3 specular)
	{
		this.specular.set(specular);
	}
	
	public final void setSpotDirection(final Vec3 spotDirection)
	{
		this.spotDirection.set(spotDirection);
		// Same for the spot direction and its view copy.
		this.viewSpotDirection.set(spotDirection);
	}
	
	/**
	 * @param spotCutoff half angle of the cone in degrees; 180 for no cone.
	 */
	public final void setSpotCutoff(final float spotCutoff)
	{
		this.spotCutoff = spotCutoff;
	}
	
	/**
	 * Package-private, as is setAttenuation; Lights.read uses both when rebuilding lights.
	 */
	final void setSpotExponent(final float spotExponent)
	{
		this.spotExponent = spotExponent;
	}
	
	final void setAttenuation(final float constant, final float linear, final float quadratic)
	{
		// Index order matches AttenuationFunction: constant, linear, quadratic.
		this.attenuation[0] = constant;
		this.attenuation[1] = linear;
		this.attenuation[2] = quadratic;
	}
	
	@Override
	public final LightType getLightType()
	{
		// Example: (0,0,1,0) is Directional; (1,2,3,1) is Spot with cutoff 45 and Positional with
		// cutoff 180.
		if (this.positionOrDirection.w == 0f)
			return LightType.Directional;
		return this.spotCutoff != 180f ? LightType.Spot : LightType.Positional;
	}
	
	@Override
	public boolean getProperty(final ILightPropertyReceiver receiver, final LightProperty property)
	{
		switch (property)
		{
		case ambient:
			// Colors go out with alpha 1, since Color3 holds only r, g and b.
			return receiver.setLightProperty(property, this.ambient.r, this.ambient.g, this.ambient.b, 1f);
		// A single-color request gets the diffuse color.
		case color:
		case diffuse:
			return receiver.setLightProperty(property, this.diffuse.r, this.diffuse.g, this.diffuse.b, 1f);
		case specular:
			return receiver.setLightProperty(property, this.specular.r, this.specular.g, this.specular.b, 1f);
		case positionOrDirection:
			return set(receiver, property, this.positionOrDirection);
		case positionOrDirectionMv:
			return set(receiver, property, this.viewPositionOrDirection);
		case spotDirection:
			// Directions carry w = 0 in the fourth float.
			return receiver.setLightProperty(property, this.spotDirection.x, this.spotDirection.y, this.spotDirection.z, 0f);
		case spotDirectionMv:
			return receiver.setLightProperty(property, this.viewSpotDirection.x, this.viewSpotDirection.y, this.viewSpotDirection.z, 0f);
		case spotCutoff:
			return receiver.setLightProperty(property, this.spotCutoff, 0f, 0f, 0f);
		case spotExponent:
			return receiver.setLightProperty(property, this.spotExponent, 0f, 0f, 0f);
		case exponentialAttenuation:
			// All three factors, in x, y and z.
			return receiver.setLightProperty(property, this.attenuation[0], this.attenuation[1], this.attenuation[2], 0f);
		case linearAttenuation:
			// Only the linear factor, in x; the constant and quadratic factors are not handed on.
			return receiver.setLightProperty(property, this.attenuation[1], 0f, 0f, 0f);
		default:
			// No shininess, and no screen extent for a light without range.
			return false;
		}
	}
	
	private static boolean set(final ILightPropertyReceiver receiver, final LightProperty property, final Vec4 v)
	{
		return receiver.setLightProperty(property, v.x, v.y, v.z, v.w);
	}
	
	@Override
	public final void updateToView(final View view)
	{
		// Full 4-component product, so a direction's w of 0 keeps the matrix translation out; the
		// spot direction goes through transform instead.
		view.modelview.getMatrix().multiply(this.viewPositionOrDirection, this.positionOrDirection);
		view.modelview.getMatrix().transform(this.viewSpotDirection, this.spotDirection);
	}
	
	/**
	 * @return <code>null</code>: the light reaches everywhere.
	 */
	@Override
	public final IVolume getVolume(final int volumeOptions)
	{
		// Lights.getLightsInVolume keeps a light without a volume for every object.
		return null;
	}
	
	@Override
	public final boolean isLightActive()
	{
		// Active exactly when the last cull did not mark it.
		return !this.culled;
	}
	
	@Override
	public final boolean isVisible()
	{
		// Always visible: there is no volume to test.
		return true;
	}
	
	@Override
	public final boolean isCulled()
	{
		return this.culled;
	}
	
	@Override
	public final void setCulled(final boolean culled)
	{
		// Written by the scene's cull; read back through isCulled and isLightActive.
		this.culled = culled;
	}
}

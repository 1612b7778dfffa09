/*
 * Holds a point or spot light's world-space parameters and derives from them its view-space
 * position, spot direction and screen-space rectangle for deferred shading. updateToView must run
 * each frame before properties are read, because it transforms position and spot direction with
 * the view's modelview matrix and sets clipped from the screen projection. getProperty answers
 * property requests by dispatching through a lazily built map from LightProperty ordinal to a case
 * number, then passing the matching values to the receiver. A radius of 0 or less makes the light
 * invisible and inactive.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.camera.View;
import com.ixledex.light.ILight;
import com.ixledex.light.ILightPropertyReceiver;
import com.ixledex.light.LightProperty;
import com.ixledex.light.LightType;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Rectangle;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public abstract class DeferredLight implements ILight {
	/** Projects the sphere into NDC; returns true if it could not be projected or lies off screen. */
	public static final boolean projectSphereToScreenSpace(
		final Rectangle outRectInNDC, final View view, final Vec3 lightPosition, final float radiusWorld
	) {
		// Screen projection

		boolean culled = !view.projection.getPerspective().projectSphereInNDC(outRectInNDC, lightPosition, radiusWorld);

		// The light is also culled when the rectangle lies entirely outside -1..1 on either axis;
		// for example, x = 1.2 is already past the right edge.
		culled |= outRectInNDC.x > 1//
			|| outRectInNDC.getX2() < -1//
			|| outRectInNDC.y > 1//
			|| outRectInNDC.getY2() < -1;

		return culled;
	}

	/**
	 * Builds the ordinal-to-case table once and caches it, and any property left at 0 reaches the
	 * default branch of getProperty and throws. Each assignment is guarded against
	 * NoSuchFieldError, so a LightProperty lacking one of these constants still yields a table.
	 */
	private static int[] getPropertyIndexMap() {
		final int[] getPropertyIndexMap;
		if (propertyIndexMap != null)
			return propertyIndexMap;
		getPropertyIndexMap = new int[LightProperty.values().length];
		try {
			getPropertyIndexMap[LightProperty.ambient.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.color.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.diffuse.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.exponentialAttenuation.ordinal()] = 12;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.linearAttenuation.ordinal()] = 13;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.positionOrDirection.ordinal()] = 5;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.positionOrDirectionMv.ordinal()] = 6;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.screenProj.ordinal()] = 14;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.shininess.ordinal()] = 11;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.specular.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.spotCutoff.ordinal()] = 7;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.spotDirection.ordinal()] = 8;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.spotDirectionMv.ordinal()] = 9;
		} catch (final NoSuchFieldError e) {}
		try {
			getPropertyIndexMap[LightProperty.spotExponent.ordinal()] = 10;
		} catch (final NoSuchFieldError e) {}
		propertyIndexMap = getPropertyIndexMap;
		return getPropertyIndexMap;
	}
	private static int[] propertyIndexMap;
	/** Whether is clipped in last render phase. */
	public boolean clipped;
	/** Whether is culled in last render phase. */
	public boolean culled;
	public float radius;
	public float shininess;

	final public Vec3 position = new Vec3(); // position/direction
	private final Vec3 viewPosition = new Vec3();
	/**
	 * A value of 180 means no cone, so getLightType reports Positional; any other value makes it
	 * Spot.
	 */
	public float spotCutoff = 180; // Optional
	public final Vec3 spotDirection = new Vec3(); // Optional
	private final Vec3 viewSpotDirection = new Vec3(); // Optional
	public final Vec3 color = new Vec3();
	/**
	 * Rectangle in NDC that updateToView writes and that is passed on as the screenProj property.
	 */
	public final Rectangle screenProj = new Rectangle();

	@Override
	public final LightType getLightType() {
		return spotCutoff != 180 ? LightType.Spot : LightType.Positional;
	}

	@Override
	public boolean getProperty(final ILightPropertyReceiver backend,
		final LightProperty property) {
		boolean result = false;
		switch (getPropertyIndexMap()[property.ordinal()]) {
		case 1:
		case 2:
		case 3:
		case 4:
			// Color, ambient, diffuse and specular all report the same color value.
			result = backend.setLightProperty(property, color.x, color.y, color.z, 0);
			break;
		case 5:
			result = backend.setLightProperty(property, position.x, position.y, position.z, 1);
			break;
		case 6:
			result = backend.setLightProperty(property, viewPosition.x, viewPosition.y,
				viewPosition.z, 1);
			break;
		case 7:
			result = backend.setLightProperty(property, spotCutoff, 0, 0, 0);
			break;
		case 8:
			result = backend.setLightProperty(property, spotDirection.x, spotDirection.y,
				spotDirection.z, 0);
			break;
		case 9:
			result = backend.setLightProperty(property, viewSpotDirection.x,
				viewSpotDirection.y, viewSpotDirection.z, 0);
			break;
		case 10:
			result = backend.setLightProperty(property, 0, 0, 0, 0);
			break;

		case 11:
			result = backend.setLightProperty(property, shininess, 0, 0, 0);
			break;

		case 12:
			// Exponential attenuation is derived from the radius, so a radius of 4 gives (1, 2.5).
			result = backend.setLightProperty(property,//
				1, 10f / radius, 0, 0);
			break;
		case 13:
			// Linear attenuation is 1/radius, for example 0.25 for a radius of 4.
			result = backend.setLightProperty(property,//
				1 / radius, 0, 0, 0);
			break;
		case 14:
			result = backend.setLightProperty(property,//
				screenProj.x, screenProj.y, screenProj.width, screenProj.height);
			break;

		default:
			throw new IllegalStateException();
		}
		return result;
	}

	@Override
	public IVolume getVolume(final int options) {
		IVolume volume = null;

		// A zero radius yields no volume, so null is returned.
		if (radius != 0) {
			final int volumeType = VolumeOptions.withDefaultType(options,//
				VolumeType.SPHERE);

			final boolean isBox = VolumeOptions.isOfType(volumeType, VolumeType.BOX);
			final boolean isSphere = VolumeOptions.isOfType(volumeType, VolumeType.SPHERE);

			// The box type gives a cube of side 2*radius around position, so radius 3 gives 6x6x6;
			// sphere is used when the options name no type.
			if (isBox) {
				final float sideLength = 2 * radius;
				volume = Box.empty().setCenterAndSize(position, new Vec3(sideLength, sideLength, sideLength));
			} else if (isSphere) {
				volume = new Sphere(position, radius);
			}
		}

		return volume;
	}

	@Override
	public boolean isCulled() {
		return clipped;
	}

	@Override
	public boolean isLightActive() {
		// Active only when the light is visible and neither flag is set. culled is written from
		// outside, while clipped is written by updateToView and setCulled.
		return isVisible() && !culled && !clipped;
	}

	@Override
	public boolean isVisible() {
		return radius > 0;
	}

	@Override
	public void setCulled(final boolean culled) {
		clipped = culled;
	}

	@Override
	public final void updateToView(final View view) {
		final Mat4x4 modelview = view.modelview.getMatrix();

		// Writes view-space copies so the world-space values stay intact, and the screen
		// projection below uses the view-space position.
		modelview.multiply(viewPosition, position);
		modelview.transform(viewSpotDirection, spotDirection);
		clipped = projectSphereToScreenSpace(screenProj, view, viewPosition, radius);
	}

}

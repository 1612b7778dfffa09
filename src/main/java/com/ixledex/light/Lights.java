/*
 * Keeps an ordered list of ILight and the global ambient RGBA. getLightsInVolume copies the lights
 * that reach a volume into another Lights, which callers can then sort and cut with limitTo. write
 * serializes each light by passing it through an opengl LightModel, so any ILight is written with
 * its fixed-function values; read rebuilds every entry as a Light. After a header of 4 ambient
 * floats and an int count, each light takes 24 floats, so two lights add 48.
 */
package com.ixledex.light;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Color3;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.LightModel;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The lights of a scene and the global ambient light.
 */
public final class Lights implements Iterable<ILight>
{
	/**
	 * Order matters: limitTo keeps the front of the list, so sort before limiting.
	 */
	private final Array<ILight> lights = new Array<ILight>();
	/** RGBA; OpenGL's default light model ambient. */
	private final float[] ambientGlobal = { 0.2f, 0.2f, 0.2f, 1f };
	
	/**
	 * @return the live RGBA array.
	 */
	public final float[] getAmbientGlobal()
	{
		// Changes made through this array change the global ambient.
		return this.ambientGlobal;
	}
	
	public final Color3 getAmbientGlobal(final Color3 dest)
	{
		// The alpha is left out.
		return dest.set(this.ambientGlobal[0], this.ambientGlobal[1], this.ambientGlobal[2]);
	}
	
	public final int getNumLights()
	{
		return this.lights.size();
	}
	
	public final ILight getLight(final int index)
	{
		return this.lights.get(index);
	}
	
	public final int getNumActiveLights()
	{
		int count = 0;
		for (int i = 0; i < this.lights.size(); i++)
		{
			// A Light is active when the last cull did not mark it.
			if (this.lights.get(i).isLightActive())
				count++;
		}
		return count;
	}
	
	public final void addLight(final ILight light)
	{
		this.lights.add(light);
	}
	
	public final void removeAll()
	{
		this.lights.clear();
	}
	
	@Override
	public final Iterator<ILight> iterator()
	{
		return this.lights.iterator();
	}
	
	/**
	 * Replaces the lights of dest by those of this list that reach the volume: a light without a
	 * volume reaches everything.
	 */
	public final void getLightsInVolume(final Lights dest, final IVolume volume)
	{
		// dest is emptied first, so it holds only this call's result.
		dest.removeAll();
		for (int i = 0; i < this.lights.size(); i++)
		{
			final ILight light = this.lights.get(i);
			// Each light's volume is asked for in axis-aligned form.
			final IVolume lightVolume = light.getVolume(VolumeOptions.axisAligned(VolumeType.DEFAULT));
			// A volume inside or partly overlapping the light's volume counts; only Outside drops
			// the light.
			if (lightVolume == null || Volumes.intersectTest(volume, lightVolume) != IntersectTest.Outside)
				dest.addLight(light);
		}
	}
	
	public final void sort(final Comparator comparator)
	{
		// Sorts in place with the caller's comparator.
		Collections.sort(this.lights, comparator);
	}
	
	/**
	 * Keeps the first maxLights lights.
	 */
	public final void limitTo(final int maxLights)
	{
		// Example: with 5 lights and maxLights 3, indices 0 to 2 stay; with maxLights 5 or more
		// nothing changes.
		if (this.lights.size() > maxLights)
			this.lights.setSize(maxLights);
	}
	
	/**
	 * Reads what {@link #write(ByteOutputStream)} wrote; each light comes back as a {@link Light}.
	 */
	public static Lights read(final ByteInputStream in) throws IOException
	{
		final Lights lights = new Lights();
		// Layout: 4 ambient floats, an int count, then per light position (4), ambient, diffuse
		// and specular (4 each), spot direction (3), cutoff, exponent and attenuation (3).
		in.readFloats(lights.ambientGlobal, 0, 4);
		final int count = in.readInt();
		// One scratch array serves every read; each value is handed on as a new vector or color
		// before the next read.
		final float[] v = new float[4];
		for (int i = 0; i < count; i++)
		{
			final Light light = new Light();
			in.readFloats(v, 0, 4);
			light.setPositionOrDirection(new Vec4(v[0], v[1], v[2], v[3]));
			// readColor reads 4 floats but keeps r, g and b; the stored alpha is dropped.
			light.setAmbient(readColor(in, v));
			light.setDiffuse(readColor(in, v));
			light.setSpecular(readColor(in, v));
			in.readFloats(v, 0, 3);
			light.setSpotDirection(new Vec3(v[0], v[1], v[2]));
			light.setSpotCutoff(in.readFloat());
			light.setSpotExponent(in.readFloat());
			in.readFloats(v, 0, 3);
			light.setAttenuation(v[0], v[1], v[2]);
			lights.addLight(light);
		}
		return lights;
	}
	
	private static Color3 readColor(final ByteInputStream in, final float[] v) throws IOException
	{
		in.readFloats(v, 0, 4);
		return new Color3(v[0], v[1], v[2]);
	}
	
	/**
	 * Writes the global ambient and, for each light, the values of its fixed-function model.
	 */
	public final void write(final ByteOutputStream out) throws IOException
	{
		out.writeFloats(this.ambientGlobal, 0, 4);
		out.writeInt(this.lights.size());
		// One model serves all lights; reset runs before each light.
		final LightModel model = new LightModel();
		for (int i = 0; i < this.lights.size(); i++)
		{
			model.reset();
			// compatMode is false; the returned flag is not checked, so a light that withholds a
			// property is still written.
			model.setLightProperties(this.lights.get(i), false);
			out.writeFloats(model.positionOrDirection, 0, 4);
			// Colors are written as 4 floats though read keeps only 3 of them.
			out.writeFloats(model.ambient, 0, 4);
			out.writeFloats(model.diffuse, 0, 4);
			out.writeFloats(model.specular, 0, 4);
			out.writeFloats(model.spotDirection, 0, 3);
			out.writeFloat(model.spotCutoff);
			out.writeFloat(model.spotExponent);
			out.writeFloats(model.attenuation, 0, 3);
		}
	}
}

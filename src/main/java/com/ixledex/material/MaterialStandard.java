/*
 * Holds a named material whose default surface, a SurfaceStandard, always sits in a map keyed by
 * surface-type key, next to further surfaces that getOrCreateSurface builds on demand from the
 * engine's registered surface types. read and write carry only that default surface: a version
 * byte, the name, the ambient, diffuse, emission and specular colors, shininess, transparency,
 * flags and texture maps. Map lookups and insertions run under synchronized(this). Materials order
 * by name, with null names first.
 */
package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public final class MaterialStandard implements IMaterial
{

	/**
	 * The standard surface of this material describing the light reflection properties, which can be configured any time.
	 */
	public final SurfaceStandard surface;
	/**
	 * Keyed by surface-type key; the default entry is added in the constructor, is never replaced
	 * by getOrCreateSurface and cannot be removed by removeSurface.
	 */
	private final HashMap surfaceMap;

	private String name;


	public MaterialStandard()
	{
		this(null);
	}


	public MaterialStandard(String name)
	{
		this.name = name;
		this.surface = new SurfaceStandard();
		surfaceMap = new HashMap();
		surfaceMap.put(SurfaceTypes.SURFACE_DEFAULT, surface);
	}


	/**
	 * Creates a material from data read from the specified byte input stream.
	 */
	public static final MaterialStandard read(ByteInputStream stream, AssetManager am, String[] strings) throws IOException
	{
		// The version decides the layout: up to 1 has an extra float after diffuse, and 0 stores
		// two booleans where later versions store one flags int.
		int version = (int) stream.readByte();
		String name = Model.readString(stream, strings, version >= 2);
		MaterialStandard material = new MaterialStandard(name);

		// Read the surface data:
		material.surface.ambient.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
		material.surface.diffuse.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
		// Versions up to 1 store an additional value here, which is skipped.
		if (version <= 1)
			stream.readFloat();
		material.surface.emission.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
		material.surface.specular.set(stream.readFloat(), stream.readFloat(), stream.readFloat());
		material.surface.setShininess(stream.readFloat());
		material.surface.setTransparency(stream.readFloat());

		// Read the parameter flags:
		if (version == 0)
		{
			// For version 0 the booleans become flag bits, so true then false gives flags 1.
			boolean useDiffuseAlpha = Model.readBoolean(stream);
			boolean alphaTest = Model.readBoolean(stream);
			material.surface.setUseDiffuseAlpha(useDiffuseAlpha);
			material.surface.setForceAlphaTest(alphaTest);
		}
		else if (version > 0)
			material.surface.flags = stream.readInt();

		// Read the texture maps:
		int count = stream.readInt();
		for (int i = 0; i < count; i++)
		{
			Map map = Map.read(stream, am, strings);
			material.surface.getMapList().put(map);
		}

		return material;
	}


	@Override
	public final MaterialStandard clone()
	{
		MaterialStandard clone = new MaterialStandard(name);
		// Only the default surface is copied; other surface-type entries are left for
		// getOrCreateSurface to build again.
		clone.surface.set(surface);
		return clone;
	}


	public final int compareTo(IMaterial other)
	{
		String nameThis = name;
		String nameOther = other.getName();
		// Null sorts first: null against "a" gives -1, two nulls give 0, otherwise
		// String.compareTo decides.
		final int result = ((nameThis == null && nameOther == null) ? 0 : ((nameThis == null) ? -1 : ((nameOther == null) ? 1 : nameThis.compareTo(nameOther))));
		return result;
	}


	@Override
	public final int compareTo(Object o)
	{
		// Throws ClassCastException when o is not an IMaterial.
		return compareTo(((IMaterial) o));
	}


	@Override
	public final String getKey()
	{
		return getName();
	}


	@Override
	public final String getName()
	{
		return name;
	}


	/**
	 * The map is checked under the lock, the engine is asked for the type outside it, then the map
	 * is checked again under the lock, so concurrent callers store one surface per key. Returns
	 * null when the type is unknown or createSurface gives null.
	 */
	public final ISurface getOrCreateSurface(String surfaceTypeKey)
	{
		if (surfaceTypeKey == null)
			surfaceTypeKey = SurfaceTypes.SURFACE_DEFAULT;

		ISurface surface;
		synchronized (this)
		{
			surface = (ISurface) surfaceMap.get(surfaceTypeKey);
		}

		if (surface == null && !SurfaceTypes.SURFACE_DEFAULT.equals(surfaceTypeKey))
		{
			ISurfaceType surfaceType = IxleDex.get().getSurfaceType(surfaceTypeKey);

			synchronized (this)
			{
				surface = (ISurface) surfaceMap.get(surfaceTypeKey);

				if (surface == null && surfaceType != null)
				{
					ISurface surfaceDefault = (ISurface) surfaceMap.get(SurfaceTypes.SURFACE_DEFAULT);
					surface = surfaceType.createSurface(surfaceDefault);

					if (surface != null)
						surfaceMap.put(surfaceTypeKey, surface);
				}
			}
		}

		return surface;
	}


	@Override
	public final ISurface getSurface(String surfaceTypeKey)
	{
		if (surfaceTypeKey == null)
			surfaceTypeKey = SurfaceTypes.SURFACE_DEFAULT;

		synchronized (this)
		{
			return (ISurface) surfaceMap.get(surfaceTypeKey);
		}
	}


	public final SurfaceStandard getSurfaceDefault()
	{
		return surface;
	}


	@Override
	public final Iterable<ISurface> getSurfaces()
	{
		// The values view is returned without the lock, so later map changes show through it.
		return surfaceMap.values();
	}


	public final ISurface removeSurface(String surfaceTypeKey)
	{
		if (surfaceTypeKey == null)
			surfaceTypeKey = SurfaceTypes.SURFACE_DEFAULT;

		// The default surface backs read, write and clone, so its removal is refused.
		if (SurfaceTypes.SURFACE_DEFAULT.equals(surfaceTypeKey))
		{
			throw new UnsupportedOperationException();
		}

		// Returns null when no surface is stored under the key.
		ISurface surface = (ISurface) surfaceMap.remove(surfaceTypeKey);
		return surface;
	}


	@Override
	public final void setName(String name)
	{
		this.name = name;
	}


	@Override
	public final String toString()
	{
		return ((name == null) ? "" : name);
	}


	@Override
	public final void unreferenceAssets()
	{
		// Walks every stored surface, the default one included, without taking the lock.
		Iterator it = surfaceMap.values().iterator();
		while (it.hasNext())
		{
			ISurface surface = (ISurface) it.next();
			surface.unreferenceAssets();
		}
	}


	/**
	 * Writes this material to the specified byte output stream.
	 */
	public final void write(ByteOutputStream stream, Array strings) throws IOException
	{
		// Always writes version 2, so read takes the flags int and skips no extra float.
		int version = 2;
		stream.writeByte((byte) version);

		// The name is stored as its index in strings, written as indexOf returns it.
		stream.writeInt(strings.indexOf(name));

		// Write the surface data:
		stream.writeFloat(surface.ambient.r);
		stream.writeFloat(surface.ambient.g);
		stream.writeFloat(surface.ambient.b);
		stream.writeFloat(surface.diffuse.r);
		stream.writeFloat(surface.diffuse.g);
		stream.writeFloat(surface.diffuse.b);
		stream.writeFloat(surface.emission.r);
		stream.writeFloat(surface.emission.g);
		stream.writeFloat(surface.emission.b);
		stream.writeFloat(surface.specular.r);
		stream.writeFloat(surface.specular.g);
		stream.writeFloat(surface.specular.b);

		stream.writeFloat(surface.getShininess());
		stream.writeFloat(surface.getTransparency());

		// Write the parameter flags:
		stream.writeInt(surface.flags);

		// Write the texture maps:
		stream.writeInt(surface.getMapList().size());
		Iterator it = surface.getMapList().iterator();
		while (it.hasNext())
		{
			Map map = (Map) it.next();
			map.write(stream, strings);
		}
	}


}

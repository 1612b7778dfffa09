/*
 * Material keeps its surfaces in a hash map keyed by name, with "surface" as the default key.
 * getSurface maps a null name to the default; for any other missing name it asks the global
 * surface-type registry for a definition and builds the surface from the default one. It checks
 * the map again under the object lock before storing the new surface. clone copies each surface,
 * and unreferenceAssets passes down to every surface.
 */
package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.model.asset.AssetKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * @see {@link IMaterial}
 */
public final class Material implements IMaterial {
	private String name;
	/**
	 * Raw map from surface name to ISurface, so every read needs a cast.
	 */
	private final HashMap surfaces;
	
	
	public Material(final String name, final boolean addDefault) {
		this.name = name;
		this.surfaces = new HashMap();
		if (addDefault) this.addSurface("surface", new Surface());
	}
	
	/**
	 * Returns the surface that was stored under that name before, or null if there was none.
	 */
	public final ISurface addSurface(final String name, final ISurface surface) { return (ISurface) this.surfaces.put(name, surface); }
	
	@Override
	public final Material clone() {
		// Passing false skips creating a default surface; the loop copies the source's own
		// "surface" entry if it has one.
		final Material instance = new Material(this.name, false);
		
		for (final HashMap.Entry<String, ISurface> entry : (Set<HashMap.Entry<String, ISurface>>) this.surfaces.entrySet())
			instance.surfaces.put(entry.getKey(), entry.getValue().clone());
		
		return instance;
	}
	
	public final int compareTo(IMaterial material) {
		final String otherName = material.getName();
		
		// Null names sort first and two nulls are equal, e.g. null vs "a" gives -1.
		if (this.name == null && otherName == null) return 0;
		if (this.name == null) return -1;
		if (otherName == null) return 1;
		return this.name.compareTo(otherName);
	}
	
	@Override
	public final int compareTo(Object o) {
		return compareTo((IMaterial)o);
	}
	
	@Override
	public final AssetKey getKey() { return new AssetKey(this.getName()); }
	
	@Override
	public final String getName() { return this.name; }
	
	@Override
	public final ISurface getSurface(String name) {
		name = name == null ? "surface" : name;
		ISurface surface;
		synchronized (this) {
			surface = (ISurface) this.surfaces.get(name);
		}
		
		/* Lookup additional surfaces when the request is not for the default surface */
		if (surface == null && !"surface".equals(name)) {
			/* Surface does not exists. Lookup surface definition.
			 * Instances can be created by providing a base surface (i.e. "surface") 
			 */
			final ISurfaceType type = IxleDex.get().getSurfaceType(name);
			
			/* Create the surface under lock */
			synchronized (this) {
				/* First check again if the surface was already created */
				surface = (ISurface) this.surfaces.get(name);
				
				// A null type means no definition exists, so null is returned and nothing is
				// stored; baseSurface may also be null and is passed through as is.
				if (surface == null && type != null) {
					final ISurface baseSurface = (ISurface) this.surfaces.get("surface");
					
					/* Create surface */
					surface = type.createSurface(baseSurface);
					
					/* Put into map if successful */
					if (surface != null) this.surfaces.put(name, surface);
				}
			}
		}
		
		return surface;
	}
	
	@Override
	public final Iterable<ISurface> getSurfaces() { return this.surfaces.values(); }
	
	public final ISurface removeSurface(final String name) {
		return (ISurface) this.surfaces.remove(name);
	}
	
	@Override
	public final void setName(final String name) { this.name = name; }
	
	@Override
	public final String toString() { return this.name == null ? "" : this.name; }
	
	@Override
	public final void unreferenceAssets() {
		for (final ISurface surface: (Collection<ISurface>) this.surfaces.values())
			surface.unreferenceAssets();
	}
}

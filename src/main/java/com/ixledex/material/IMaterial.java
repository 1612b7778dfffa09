package com.ixledex.material;

/**
 * A material specifies the appearance of a mesh. The material stores a collection of surfaces.
 * 
 * @see {@link ISurface}
 */
public interface IMaterial extends Cloneable, Comparable {
	public IMaterial clone();
	
	public String getName();
	
	/**
	 * Typed as Object so each implementation picks its key; Material builds an AssetKey from its
	 * current name.
	 */
	public Object getKey();
	
	/**
	 * Get surface by name
	 * @param name The surface name. Use <code>null</code> name to get the default surface
	 * @return The surface matching the name
	 */
	public ISurface getSurface(String name);
	
	/**
	 * Get all surfaces in a collection
	 * @return an iterable of all surfaces
	 */
	public Iterable<ISurface> getSurfaces();
	
	/**
	 * Set a new name for this material
	 * @param name The name
	 */
	public void setName(String name);
	
	/**
	 * Unreference assets
	 */
	public void unreferenceAssets();
}

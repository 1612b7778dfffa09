package com.ixledex.material;

import com.ixledex.model.GeometryData;
import com.ixledex.shader.Shader;

/**
 * A surface specifies the appearance of a mesh. One material has multiple surfaces.
 * <p>
 * Surfaces are defined by specifying a shader to use and attaching maps (like textures) to the surface.
 * <p>
 * This is the base interface for all surface types.
 * 
 * @see {@link IMaterial}
 */
public interface ISurface extends Cloneable {
	/**
	 * A copy made through AbstractSurface.set clones every map but shares the material shader,
	 * taking one extra reference on it.
	 */
	public ISurface clone();
	
	/**
	 * @return The map list of this surface
	 */
	public MapList getMapList();
	
	/**
	 * @return The currently set shader of this surface
	 */
	public MaterialShader getShader();
	
	/**
	 * @return The shader to use if rendering a surface with this surface definition
	 */
	public Shader getSurfaceShader(GeometryData geometry, int numLights);
	
	/**
	 * Set the shader to use for rendering with this surface definition
	 * @param shader The shader
	 */
	public void setShader(MaterialShader shader);
	
	/**
	 * Unreference assets
	 */
	public void unreferenceAssets();
}

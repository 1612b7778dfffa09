package com.ixledex.material;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;

/**
 * A kind of surface that materials hold under its registered name (IxleDex.addSurfaceType): it
 * derives its surface from a material's default surface and makes the shader it is drawn with.
 */
public interface ISurfaceType
{
	/**
	 * @param defaultSurface the material's default surface, or <code>null</code>.
	 * @return <code>null</code> if no surface of this type can be made from it.
	 */
	ISurface createSurface(ISurface defaultSurface);
	
	/**
	 * @return <code>null</code> if surfaces of this type need no shader of their own.
	 */
	MaterialShader createShader(AssetManager assets, ShaderGenerator generator, SurfaceStandard defaultSurface);
}

package com.ixledex.shader;

import com.ixledex.light.AttenuationFunction;

/**
 * Choices of the {@link ShaderGenerator}: the lighting algorithm and how many lights, and which
 * material maps and effects the generated shaders take when a material has them. Each map switch
 * only matters where the material has that map. By default every map and effect is used, with
 * per-pixel lighting of up to four lights.
 */
public final class ShaderGeneratorConfig
{
	public enum LightingAlgo
	{
		PerPixel,
		PerVertex,
		ToonShading
	}
	/**
	 * At most {@link ShaderUniform.BuiltIn#MAX_NUM_LIGHTS}.
	 */
	public int maxNumLights = ShaderUniform.BuiltIn.MAX_NUM_LIGHTS;
	public LightingAlgo lightingAlgo = LightingAlgo.PerPixel;
	/**
	 * How positional lights weaken with distance in the lighting nodes.
	 */
	public AttenuationFunction lightAttenuationFunction = AttenuationFunction.Standard;
	/**
	 * Cheaper shaders: no parallax, and lighting without ambient, specular and attenuation terms.
	 */
	public boolean fast;
	public boolean parallaxMapping = true;
	public boolean normalMapping = true;
	/**
	 * Normal maps hold object-space normals instead of tangent-space ones.
	 */
	public boolean objectSpaceNormapMap;
	public boolean specularMapping = true;
	/**
	 * Alpha-test shaders without a material test the opacity or diffuse map alpha.
	 */
	public boolean alphaTestNoMaterial = true;
	public boolean opacityMapping = true;
	public boolean diffuseMapping = true;
	public boolean diffuse2Mapping = true;
	public boolean lightmap = true;
	public boolean emissionMapping = true;
	public boolean refraction = true;
	public boolean reflection = true;
}

package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderParam;

/**
 * This is a set of our standard surface types.
 */
public final class SurfaceTypes
{

	/** Surface type key for the default surface. */
	public static final String SURFACE_DEFAULT = "surface";

	/** Surface type key for MRT rendering. */
	public static final String SURFACE_MRT = "mrt";

	/** Surface type key for MRT rendering, including derivatives. */
	public static final String SURFACE_MRT_WT_DERIVATIVES = "mrtWtDerivatives";

	/** Surface type key for surfaces without material parameters. */
	public static final String SURFACE_NO_MATERIAL = "noMaterial";


	/**
	 * Initializes the specified engine instance with our standard surface types.
	 *
	 * @param engine the engine to initialize
	 */
	public static void registerDefaultSurfaceTypes(IxleDex engine)
	{
		// The default key is registered with the MRT type with MRT output off. MaterialStandard
		// never asks the engine to create a surface for this key.
		engine.addSurfaceType(SURFACE_DEFAULT, new MrtSurfaceType(false, false));
		engine.addSurfaceType(SURFACE_NO_MATERIAL, new NoMaterialSurfaceType());
		engine.addSurfaceType(SURFACE_MRT, new MrtSurfaceType(true, false));
		engine.addSurfaceType(SURFACE_MRT_WT_DERIVATIVES, new MrtSurfaceType(true, true));
	}


	/**
	 * Defines the standard surface type, optionally with MRT output.
	 */
	static final class MrtSurfaceType implements ISurfaceType
	{

		private final boolean mrt;

		private final boolean mrtDerivatives;


		public MrtSurfaceType(boolean mrt, boolean mrtDerivatives)
		{
			this.mrt = mrt;
			this.mrtDerivatives = mrtDerivatives;
		}


		@Override
		public final MaterialShader createShader(AssetManager assetManager, ShaderGenerator shaderGenerator, SurfaceStandard surface)
		{
			ShaderParam param = ShaderParam.standard(surface);
			// Set after ShaderParam.standard so that the MRT choices of this type apply.
			param.mrt = mrt;
			param.mrtDerivatives = mrtDerivatives;

			MaterialShader shader = null;
			try
			{
				// A generation failure is logged and null is returned, so callers must handle a
				// null shader.
				shader = shaderGenerator.generate(assetManager, param);
			}
			catch (Exception e)
			{
				Log.printStack(e);
			}

			return shader;
		}


		@Override
		public final Surface createSurface(ISurface surfaceDefault)
		{
			// The new surface takes the default surface's map list, and its alpha mode stays No.
			Surface surface = new Surface();
			if (surfaceDefault != null)
			{
				MapList maps = surfaceDefault.getMapList();
				surface.getMapList().set(maps);
			}
			return surface;
		}


	}

	/**
	 * Defines the surface type that keeps only the opacity or the diffuse map.
	 */
	static final class NoMaterialSurfaceType implements ISurfaceType
	{


		@Override
		public final MaterialShader createShader(AssetManager assetManager, ShaderGenerator shaderGenerator, SurfaceStandard surface)
		{
			ShaderParam param = ShaderParam.noMaterial(surface);

			MaterialShader shader = null;
			try
			{
				shader = shaderGenerator.generate(assetManager, param);
			}
			catch (Exception e)
			{
				Log.printStack(e);
			}

			return shader;
		}


		@Override
		public final Surface createSurface(ISurface surfaceDefault)
		{
			Surface surface = new Surface();
			if (surfaceDefault != null)
			{
				MapList maps = surfaceDefault.getMapList();
				// At most one map is kept, with opacity preferred over diffuse. It is stored as a
				// clone rather than the default surface's own map object.
				Map mapDiffuse = (Map) maps.get(Map.MapType.Diffuse);
				Map mapOpacity = (Map) maps.get(Map.MapType.Opacity);

				MapList surfaceMaps = surface.getMapList();
				surfaceMaps.clear();
				if (mapOpacity != null)
					surfaceMaps.put(mapOpacity.clone());
				else if (mapDiffuse != null)
					surfaceMaps.put(mapDiffuse.clone());
			}
			return surface;
		}


	}

}

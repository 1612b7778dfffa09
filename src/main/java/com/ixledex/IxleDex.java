package com.ixledex;

import com.ixledex.io.Stream;
import com.ixledex.material.ISurfaceType;
import com.ixledex.material.SurfaceTypes;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Quat;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.renderer.Renderer;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.WorkerDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The engine: its settings, the model readers, the worker threads, the surface types the shader
 * generator knows and the renderer. One instance per process, made on the first get().
 */
public final class IxleDex
{
	/**
	 * The most joint matrices one skinned draw call may use. A render target sets it before any
	 * shader is made.
	 */
	public static int MAX_NUM_HW_MATRICES = 24;

	/**
	 * The model readers, by class name, asked in this order which one reads a stream. The heightmap
	 * reader takes any image, so it comes last.
	 */
	private static final String[] MODEL_READERS = {
			"com.ixledex.model.reader.bonzai.JmfReader",
			"com.ixledex.model.reader.ase.AseReader",
			"com.ixledex.model.reader.ds3.Ds3Reader",
			"com.ixledex.model.reader.dae.ColladaReader",
			"com.ixledex.model.reader.kmz.KmzReader",
			"com.ixledex.model.reader.lwo.LwoReader",
			"com.ixledex.model.reader.md2.Md2Reader",
			"com.ixledex.model.reader.md3.Md3Reader",
			"com.ixledex.model.reader.md5.Md5Reader",
			"com.ixledex.model.reader.bvh.BvhReader",
			"com.ixledex.model.reader.x3d.X3dReader",
			"com.ixledex.model.reader.fbx.FbxReader",
			"com.ixledex.model.reader.heightmap.HeightmapReader" };

	/**
	 * Per key-frame compression level (0 to 2): how far positions, percents (and scales) and
	 * rotations of two keys may lie apart for the keys to be merged.
	 */
	private static final float[] POSITION_MERGE_DISTANCE = { 0.0001f, 0.001f, 0.01f };

	private static final float[] PERCENT_MERGE_DISTANCE = { 0.0001f, 0.001f, 0.01f };

	private static final float[] ROTATION_MERGE_DISTANCE = { 0.0001f, 0.001f, 0.01f };

	private static IxleDex instance;

	/**
	 * Readers skip the slower parts of geometry building (attribute remapping, degenerate triangle
	 * removal).
	 */
	public boolean fastLoading;

	private ArrayList<IModelReader> modelReaders;

	private LinkedHashMap<String, ISurfaceType> surfaceTypes;

	private IWorker worker;

	private Renderer renderer;

	private IxleDex()
	{
	}

	public static synchronized IxleDex get()
	{
		if (instance == null)
			instance = new IxleDex();
		return instance;
	}

	public final synchronized void addSurfaceType(String name, ISurfaceType type)
	{
		getSurfaceTypes().put(name, type);
	}

	public final float getDefaultLodDistance()
	{
		return 100f;
	}

	public final int getGlslVersion()
	{
		return 100;
	}

	/**
	 * The worker of the engine's background tasks, or null while none was requested.
	 */
	public final synchronized IWorker getInternalWorker()
	{
		return this.worker;
	}

	public final float getPercentMergeDistance(int level)
	{
		return PERCENT_MERGE_DISTANCE[level];
	}

	public final float getPositionMergeDistance(int level)
	{
		return POSITION_MERGE_DISTANCE[level];
	}

	public final synchronized Renderer getRenderer()
	{
		if (this.renderer == null)
			this.renderer = new Renderer();
		return this.renderer;
	}

	public final synchronized ISurfaceType getSurfaceType(String name)
	{
		return getSurfaceTypes().get(name);
	}

	public final synchronized Iterable<String> getSurfaceTypeNames()
	{
		return new ArrayList<String>(getSurfaceTypes().keySet());
	}

	private LinkedHashMap<String, ISurfaceType> getSurfaceTypes()
	{
		if (this.surfaceTypes == null)
		{
			this.surfaceTypes = new LinkedHashMap<String, ISurfaceType>();
			SurfaceTypes.registerDefaultSurfaceTypes(this);
		}
		return this.surfaceTypes;
	}

	/**
	 * The alpha (0 to 255) below which a texel counts as transparent when a texture's alpha mode is
	 * worked out.
	 */
	public final int getTextureAlphaTestTreshold()
	{
		return 128;
	}

	/**
	 * Whether two transform keys lie within the merge distances of the compression level.
	 */
	public final boolean isMerge(int level, Transform a, Transform b)
	{
		float positionDistance = a.getPosition(new Vec3()).distance(b.getPosition(new Vec3()));
		float scaleDistance = a.getScale(new Vec3()).distance(b.getScale(new Vec3()));
		float rotationDistance = a.getRotation(new Quat()).distance(b.getRotation(new Quat()));
		return positionDistance <= POSITION_MERGE_DISTANCE[level] && scaleDistance <= PERCENT_MERGE_DISTANCE[level]
				&& rotationDistance <= ROTATION_MERGE_DISTANCE[level];
	}

	public final boolean isMultipleRenderingContext()
	{
		return false;
	}

	public final boolean isReaderRemoveDegeneratedTriangles()
	{
		return true;
	}

	public final boolean isUseAlphaToCoverage()
	{
		return false;
	}

	public final boolean isWriter3dsSwapPosition()
	{
		return false;
	}

	public final boolean isWriterExportNormals()
	{
		return true;
	}

	/**
	 * Reads a model with the first reader that supports the settings' stream (the reader runs the
	 * settings' post-processing).
	 */
	public final Model read(AssetManager assets, ModelReaderSettings settings) throws IOException
	{
		for (IModelReader reader : getModelReaders())
		{
			if (reader.isSupported(settings))
			{
				Model model = new Model(assets);
				reader.read(model, settings);
				return model;
			}
		}
		throw new IOException("No reader for " + settings.getId());
	}

	private synchronized ArrayList<IModelReader> getModelReaders() throws IOException
	{
		if (this.modelReaders == null)
		{
			ArrayList<IModelReader> readers = new ArrayList<IModelReader>();
			try
			{
				for (String name : MODEL_READERS)
					readers.add((IModelReader) Class.forName(name).getDeclaredConstructor().newInstance());
			}
			catch (ReflectiveOperationException e)
			{
				throw new IOException("Model reader not available", e);
			}
			this.modelReaders = readers;
		}
		return this.modelReaders;
	}

	/**
	 * The key of an encrypted asset. The engine holds no keys, so none is given: readers refuse
	 * encrypted assets.
	 */
	public final byte[] requestKey(Stream stream)
	{
		return null;
	}

	/**
	 * The worker of the engine's background tasks (texture reads, shader and tangent builds), one
	 * thread per processor, started on the first request.
	 */
	public final synchronized IWorker requestWorker()
	{
		if (this.worker == null)
			this.worker = new WorkerDispatcher(Runtime.getRuntime().availableProcessors(), "IxleDex");
		return this.worker;
	}
}

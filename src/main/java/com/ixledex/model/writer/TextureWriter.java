/*
 * Gathers the textures used by a model's materials, gives each one a unique output name, and
 * rewrites every material map to point at that name. `create` parses the option string in the
 * private constructor, removes filtered map types, then builds outputs for each material. With no
 * format, size, alpha or merge options, it builds `ConvertedTexture` objects, which reuse the
 * found streams. Otherwise it builds `ExportedTexture` and `AlphaMergedTexture` objects, which
 * reprocess the pixels into temp files. All outputs share `usedPaths` and `usedBaseNames`, so the
 * order in which they are built decides the numbering. `getTextures` asks each output for its
 * files, and `waitAsync` waits for queued tasks and then deletes every temp file.
 */
package com.ixledex.model.writer;

import com.ixledex.IxleDex;
import com.ixledex.io.Finder;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3i;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureList;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureFloat;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.util.Array;

import normalmap.NormalMapConverter;
import app.render.TextureWriteTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public class TextureWriter
{
	/**
	 * One unit of output that yields its files on demand; callers in this class iterate the
	 * returned Array as `WrittenFile` entries.
	 */
	public interface TextureOutput
	{
		Array getOutputs();
	}
	
	/**
	 * Pairs the file name recorded for the output with the stream holding its bytes; `isTemporary`
	 * is true when the stream points at a file from `createTempFile`, which `waitAsync` deletes.
	 */
	public static final class WrittenFile
	{
		public final String path;
		public final Stream stream;
		public final boolean isTemporary;
		
		public WrittenFile(String path, Stream stream, boolean isTemporary)
		{
			this.path = path;
			this.stream = stream;
			this.isTemporary = isTemporary;
		}
	}
	
	/**
	 * Exposes the private settings of a given writer through a static call.
	 */
	public static ModelWriterSettings getSettings(TextureWriter w)
	{
		return w.settings;
	}
	
	/**
	 * The constructor derives a unique output name and assigns a bare file name to each source
	 * file; `getOutputs` hands back the original found streams untouched, so this type serves
	 * pass-through mode.
	 */
	class ConvertedTexture implements TextureOutput
	{
		protected final String textureName;
		protected final MapSource source;
		protected final String outputPath;
		
		public ConvertedTexture(MapSource source)
		{
			this.textureName = source.textureName;
			this.source = source;
			
			String texToUse = this.textureName;
			
			// In pass-through mode the bytes are copied as they are, so the name takes the
			// extension of the real underlying stream; for example, "wood.png" whose real stream
			// reports "dds" becomes "wood.dds". The stream is opened only to query it and is
			// closed in finally; any failure is logged and the original name is kept.
			if (passThrough)
			{
				final Stream textureStream = source.files[0].stream;
				
				try
				{
					textureStream.open(true);
					
					final Stream realTextureStream = textureStream.getRealStream();
					if (realTextureStream != null)
					{
						final String inputExt = textureStream.getExtension();
						final String realExt = realTextureStream.getExtension();
						if (!inputExt.equalsIgnoreCase(realExt))
						{
							texToUse = new Stream(texToUse)
								.withExtension(realExt)
								.getPath();
						}
					}
				}
				catch (Throwable exc)
				{
					Log.printStack(exc);
				}
				finally
				{
					textureStream.close();
				}
			}
			
			// #CUBE# marks a cubemap whose faces are named with TextureList.CUBEMAP_SUFFIXE,
			// #DOT3# marks a bump map.
			final boolean isDirectDds = ((format != null) && 
					   (format.equalsIgnoreCase("dds") || 
					   format.equalsIgnoreCase("tex")));
			// a cubemap written as a single DDS/TEX file gets the "_c3" suffix
			final boolean isCubeFAC3 = !passThrough && source.isCube && isDirectDds;
			// a #DOT3# map gets the "_n" suffix unless passed through
			final boolean isNormalMapUT3 = !passThrough;
			
			// The name is built in steps: split off the directory, strip the markers, choose the
			// extension, then either substitute baseName-type-index (rename) or keep the stem plus
			// any new suffix.
			String name = texToUse;
			final Stream stream = new Stream(name);
			String str = stream.getLocation();
			String oldEnd = null;
			String newEnd = null;
			
			// An empty location means the name has no directory; `str` becomes null so that no
			// directory is put back later.
			if (str.length() > 0)
				name = stream.getName();
			else
				str = null;
				
			// Removes the six-character marker. A cubemap written as one file gets "_c3" in its
			// stem; otherwise the marker is carried after the extension through `oldEnd`, e.g.
			// "sky.png#CUBE#" gives stem "sky.png" and `fileName` ".png#CUBE#".
			if (name.endsWith("#CUBE#"))
			{
				name = name.substring(0, name.length() - 6);
				if (isCubeFAC3)
					newEnd = "_c3";
				else
					oldEnd = "#CUBE#";
			}
			// Checked after #CUBE#, so when both checks match, the "_n" suffix overwrites any
			// "_c3" held in `newEnd`.
			if (name.endsWith("#DOT3#"))
			{
				name = name.substring(0, name.length() - 6);
				if (isNormalMapUT3)
					newEnd = "_n";
				else
					oldEnd = "#DOT3#";
			}
			// A forced format replaces the source extension, e.g. "-format=dds" turns "rock.png"
			// into ".dds"; a kept marker follows the extension.
			String fileName = null;
			String extName = new Stream(name).getExtension();
			if (format != null)
				fileName = "." + format;
			else
				fileName = "." + extName;
			if (oldEnd != null)
				fileName += oldEnd;
			
			// Length budget for the stem alone; when `maxSize` is unlimited (`Integer.MAX_VALUE`),
			// the budget is so large that trimming never triggers.
			final int maxLength = maxSize - fileName.length();
			
			int index = 0;
			boolean hasNumber = false;
			// With rename, the stem becomes baseName-type-0, e.g. model "car.obj" and a Normal map
			// give "car-n-0". `index` is then 1, so the first collision produces "car-n-1". Map
			// types not listed throw.
			if (rename)
			{
				name = baseName;
				
				String type = null;
				switch (source.type)
				{
					case Diffuse:
					case Diffuse2:
						type = "d";
						break;
					case Normal:
						type = "n";
						break;
					case Height:
						type = "h";
						break;
					case Opacity:
						type = "a";
						break;
					case Reflect:
					case Refract:
						type = "env";
						break;
					case Specular:
						type = "s";
						break;
					case Emission:
						type = "e";
						break;
					case Lightmap:
						type = "l";
						break;
					default:
						throw new RuntimeException();
				}
				name += "-" + type;

				name += "-" + index;
				index = 1;
				hasNumber = true;
			}
			else
			{
				// Drops ".ext" (the extension length plus the dot). A new suffix sets `hasNumber`,
				// so on collision the last character is replaced by a counter, e.g. "rock_n"
				// becomes "rock_0", then "rock_1".
				name = name.substring(0, name.length() - extName.length() - 1);
				if (newEnd != null)
				{
					name += newEnd;
					hasNumber = true;
				}
			}
			// With a size limit, names stay flat (no directory) and `hasNumber` is true only when
			// the name had to be trimmed. Without a limit, the source directory and then
			// `prependPath` are placed in front.
			if (maxSize != Integer.MAX_VALUE)
			{
				hasNumber = name.length() > maxLength;
				name = trimName(name, maxLength);
			}
			else
			{
				if (str != null)
					name = new Stream(str, name).getPath();
				if (prependPath != null)
					name = new Stream(prependPath, name).getPath();
			}
			
			// Resolves collisions against earlier outputs. The rename mode replaces everything
			// after the last '-' with `index` and re-trims; `hasNumber` mode swaps the last
			// character for `index`. Otherwise the loop stops and the duplicate name is used as
			// is.
			while (usedPaths.contains(name))
			{
				if (rename)
				{
					name = name.substring(0, name.lastIndexOf("-") + 1);
					name += index;
					index++;
					name = trimName(name, maxLength);
				}
				else if (hasNumber)
				{
					name = name.substring(0, name.length() - 1);
					name += index;
					index++;
				}
				else
					break;
			}
			// Registered before returning so that every later output built by this writer avoids
			// it; entries are stems without the extension.
			usedPaths.add(name);
			
			// This full path, extension and any kept marker included, is what `create` stores into
			// the material map.
			this.outputPath = name + fileName;
			
			// A cubemap written as a single DDS/TEX file gets one name, otherwise each face gets its own name.
			if (source.isCube)
			{
				// A cube must expand to exactly six files, as produced by
				// `TextureList.mapNameToFileName`.
				if (source.files.length != 6)
					throw new IllegalStateException();
				// For a single-file cube, one bare name with markers and directory removed is
				// stored in `cubeName`, which switches `ExportedTexture` to its cubemap path. With
				// a size limit a repeated bare name throws; without one, repeats are allowed.
				if (isDirectDds)
				{
					String cubeDdsName = this.outputPath;
					if (cubeDdsName.endsWith("#CUBE#"))
						cubeDdsName = cubeDdsName.substring(0, cubeDdsName.length() - 6);
					if (cubeDdsName.endsWith("#DOT3#"))
						cubeDdsName = cubeDdsName.substring(0, cubeDdsName.length() - 6);
					cubeDdsName = new Stream(cubeDdsName).getName();
					if (maxSize != Integer.MAX_VALUE && usedBaseNames.contains(cubeDdsName))
						throw new IllegalStateException();
					usedBaseNames.add(cubeDdsName);
					source.cubeName = cubeDdsName;
				}
				else
				{
					// Relies on `outputPath` ending with the six-character "#CUBE#" carried in
					// `fileName`. Each face inserts its suffix before the extension, e.g.
					// "sky.png" gives "sky" + `CUBEMAP_SUFFIXE[i]` + ".png", stripped of any
					// marker and directory.
					final String baseFileName = this.outputPath.substring(0, this.outputPath.length() - 6);
					for (int i = 0; i < 6; i++)
					{
						final String baseExt = new Stream(baseFileName).getExtension();
						String tmp = baseFileName.substring(0, baseFileName.length() - baseExt.length() - 1) + TextureList.CUBEMAP_SUFFIXE[i] + "." + baseExt;
	    					if (tmp.endsWith("#CUBE#"))
	    						tmp = tmp.substring(0, tmp.length() - 6);
	    					if (tmp.endsWith("#DOT3#"))
	    						tmp = tmp.substring(0, tmp.length() - 6);
	    					tmp = new Stream(tmp).getName();
	    					if (maxSize != Integer.MAX_VALUE && usedBaseNames.contains(tmp))
	    						throw new IllegalStateException();
	    					usedBaseNames.add(tmp);
	    					source.files[i].path = tmp;
					}
				}
			}
			else
			{
				// A plain map must have exactly one file; its path is the bare file name with
				// markers removed.
				if (source.files.length != 1)
					throw new IllegalStateException();
				String tmp = this.outputPath;
				if (tmp.endsWith("#CUBE#"))
					tmp = tmp.substring(0, tmp.length() - 6);
				if (tmp.endsWith("#DOT3#"))
					tmp = tmp.substring(0, tmp.length() - 6);
				tmp = new Stream(tmp).getName();
				if (maxSize != Integer.MAX_VALUE && usedBaseNames.contains(tmp))
					throw new IllegalStateException();
				usedBaseNames.add(tmp);
				source.files[0].path = tmp;
			}
		}
		
		/**
		 * Nothing is written: each assigned name is paired with its original stream and marked as
		 * not temporary.
		 */
		@Override
		public Array getOutputs()
		{
			final Array files = new Array();
			for (int i = 0; i < source.files.length; i++)
			{
				final TextureFile file = source.files[i];
				files.add(new WrittenFile(file.path, file.stream, false));
			}
			return files;
		}
	}
	
	/**
	 * Uses the same naming as its parent, but `getOutputs` runs every file through
	 * `TextureFile.process` and writes the result to a temp file using the writer's compression
	 * and key settings.
	 */
	class ExportedTexture extends ConvertedTexture
	{
		private TextureWriter outer = TextureWriter.this;
		
		public ExportedTexture(MapSource source)
		{
			super(source);
		}
		
		@Override
		public final Array getOutputs()
		{
			final TextureIO textureIO = TextureIO.get();
			final Array files = new Array();
			
			// The six faces are processed and assembled into one cubemap. A failure to create the
			// temp file or to write it logs the error and returns an empty list.
			if (source.cubeName != null)
			{
				final ITexture tex[] = new ITexture[6];
				for (int i = 0; i < source.files.length; i++)
					tex[i] = source.files[i].process();
				final ITexture texture = TextureUtils.cubemap(tex);
				final File temp = outer.createTempFile(source.cubeName);
				if (temp == null)
					return files;
				final Stream stream = new Stream(temp.getAbsolutePath());
				final TextureWriterParam param = new TextureWriterParam(stream);
				param.useDefaultCompression = outer.defaultCompression;
				param.openGLEsCompression = outer.openglEsCompression;
				param.useLzmaCompression = outer.useLzma;
				// The key is kept as Object and cast here; `create` sets it only for the "tex"
				// format, so in every other case it stays null.
				param.encryptionKey = (byte[])outer.encryptionKey;
				// Normal maps force a specific DDS format; every other map type leaves the format
				// at the default of `TextureWriterParam`.
				if (source.isNormal)
					param.ddsFormat = Dds.DdsFormat.ATI2;
				try
				{
					textureIO.writeTexture(param, texture);
				}
				catch (IOException e)
				{
					Log.printStack(e);
					return files;
				}
				files.add(new WrittenFile(source.cubeName, stream, true));
			}
			else
			{
				// Each file is written separately; a failed temp file or write skips only that
				// file, so the list can be shorter than `source.files`.
				for (int i = 0; i < source.files.length; i++)
				{
					final TextureFile file = source.files[i];
					final ITexture texture = file.process();
					final File temp = outer.createTempFile(file.path);
					if (temp == null)
						continue;
					final Stream stream = new Stream(temp.getAbsolutePath());
					final TextureWriterParam param = new TextureWriterParam(stream);
					param.useDefaultCompression = outer.defaultCompression;
					param.openGLEsCompression = outer.openglEsCompression;
					param.useLzmaCompression = outer.useLzma;
					param.encryptionKey = (byte[])outer.encryptionKey;
					if (source.isNormal)
						param.ddsFormat = Dds.DdsFormat.ATI2;
					try
					{
						textureIO.writeTexture(param, texture);
					}
					catch (IOException e)
					{
						Log.printStack(e);
						continue;
					}
					files.add(new WrittenFile(file.path, stream, true));
				}
			}
			
			return files;
		}
	}
	
	/**
	 * One found input stream together with its `MapSource`; `path` stays null until the
	 * constructor of `ConvertedTexture` assigns it.
	 */
	final class TextureFile
	{
		String path;
		private TextureWriter owner = TextureWriter.this;
		private MapSource map;
		final Stream stream;
		private boolean srgb;
		
		/**
		 * The parameter named `owner` is the `MapSource` and is stored in `map`; the field `owner`
		 * is the enclosing writer. `srgb` receives the #DOT3# test from `MapSource`.
		 */
		public TextureFile(MapSource owner, Stream stream, boolean srgb)
		{
			this.map = owner;
			this.stream = stream;
			this.srgb = srgb;
		}
		
		/**
		 * Reads the stream again on every call, with no caching, so `getOutputs` and
		 * `isNotAlphaBlended` each repeat the whole pipeline: clamp, power-of-two snap,
		 * height-channel reduction, alpha removal, then DOT3 conversion.
		 */
		public final ITexture process()
		{
			ITexture texture = TextureIO.get().readTexture(stream);
			
			// Each axis is clamped on its own, so aspect ratio is not preserved: 2048x512x1 with a
			// maximum of 1024x1024x1 becomes 1024x512x1.
			if ((owner.maxDimensions != null) && (
					texture.getWidth() > owner.maxDimensions.x || 
					texture.getHeight() > owner.maxDimensions.y || 
					texture.getDepth() > owner.maxDimensions.z))
			{
				texture = TextureUtils.resize(
						texture,
						MathFunc.min(texture.getWidth(), owner.maxDimensions.x), 
						MathFunc.min(texture.getHeight(), owner.maxDimensions.y), 
						MathFunc.min(texture.getDepth(), owner.maxDimensions.z));
			}
			
			// Runs after the clamp; the texture is resized only when some axis differs from its
			// nearest power of two.
			if (owner.maxPowTwo)
			{
				final int tw = MathFunc.nearestPowerOfTwo(texture.getWidth());
				final int th = MathFunc.nearestPowerOfTwo(texture.getHeight());
				final int td = MathFunc.nearestPowerOfTwo(texture.getDepth());
				if ((texture.getWidth() != tw) || 
						(texture.getHeight() != th) ||
						(texture.getDepth() != td))
				{
					texture = TextureUtils.resize(
							texture,
							tw,
							th,
							td);
				}
			}
			
			// Height maps keep fewer channels: three channels are reduced to one, four to two; one
			// or two channels pass through.
			if (map.isHeight && texture.getNumChannels() > 2)
			{
				switch (texture.getNumChannels())
				{
					case 3: 
						texture = TextureUtils.reduce(texture, 1, true);
						break;
					case 4:
						texture = TextureUtils.reduce(texture, 2, false);
						break;
				}
			}
			
			// Diffuse and Opacity maps keep their alpha. Otherwise two channels become one, and
			// four become three, except for float textures, which keep all four.
			if (owner.removeAlpha && !map.diffuseOrOpacity && texture.hasAlpha())
			{
				final boolean isTextureF = texture instanceof TextureFloat;
				switch (texture.getNumChannels())
				{
					case 2:
						texture = TextureUtils.reduce(texture, 1, true);
						break;
					case 4:
						if (! isTextureF)
							texture = TextureUtils.reduce(texture, 3, true);
						break;
				}
			}
			
			// Set from the #DOT3# marker in the map name.
			if (srgb)
			{
				texture = NormalMapConverter.toDot3(texture, 0, false);
			}
			
			return texture;
		}
	}
	
	/**
	 * Resolves one material map to its input files and records the flags that drive naming and
	 * processing.
	 */
	final class MapSource
	{
		final Map.MapType type;
		final String textureName;
		final boolean diffuseOrOpacity;
		final boolean isHeight;
		final boolean isCube;
		final boolean isNormal;
		final TextureFile[] files;
		/**
		 * Name under which cubemap will be saved, depending on arguments.
		 */
		String cubeName;
		
		public MapSource(Finder finder, Map texture)
		{
			this.type = texture.type;
			this.textureName = texture.getTextureName();
			// Only Diffuse and Opacity count here; Diffuse2 does not, so `removeAlpha` still
			// applies to it.
			this.diffuseOrOpacity = (texture.type == Map.MapType.Diffuse || texture.type == Map.MapType.Opacity);
			this.isHeight = (texture.type == Map.MapType.Height);
			this.isCube = textureName.endsWith("#CUBE#");
			this.isNormal = (texture.type == Map.MapType.Normal);
			boolean load_diff = textureName.endsWith("#DOT3#");
			
			final Array l = new Array();
			// Each name from `mapNameToFileName` is looked up. A single missing file empties the
			// whole list, and callers treat zero files as an unresolved map to drop.
			for (String atomName : TextureList.mapNameToFileName(this.textureName))
			{
				final Stream stream = finder.find(atomName);
				if (stream == null)			// the finder returns null when the file is missing
				{
					Log.printf("Map does not exists: %s\n", atomName);
					l.clear();
					break;
				}
				l.add(new TextureFile(this, stream, load_diff));
			}
			// `cubeName` stays null unless the constructor of `ConvertedTexture` names a
			// single-file cube.
			this.files = new TextureFile[l.size()];
			l.toArray(files);
			this.cubeName = null;
		}
	}
	
	/**
	 * Combines a diffuse and an opacity texture into one image with the opacity in alpha; the name
	 * is derived from the diffuse name.
	 */
	class AlphaMergedTexture implements TextureOutput
	{
		private TextureWriter outer = TextureWriter.this;
		final String diffuseName;
		final String opacityName;
		private MapSource diffuseSource;
		final MapSource opacitySource;
		final String mergedName;
		private String mergedPath;
		
		public AlphaMergedTexture(MapSource diffuseSource, MapSource opacitySource)
		{
			this.diffuseName = diffuseSource.textureName;
			this.opacityName = opacitySource.textureName;
			this.diffuseSource = diffuseSource;
			this.opacitySource = opacitySource;
			
			String texToUse = diffuseSource.textureName;
			String name = texToUse;
			
			// #CUBE# marks a cubemap, #DOT3# a bump map.
			final boolean isCubeFAC3 = false;
			// a #DOT3# map gets the "_n" suffix unless passed through
			final boolean isNormalMapUT3 = !passThrough;

			// Same name steps as in `ConvertedTexture`, but a cube marker is always carried after
			// the extension, and "da" is added to the suffix: "wall.png" gives "wall_da.png",
			// "bump.png#DOT3#" gives "bump_nda.png".
			final Stream stream = new Stream(name);
			String str = stream.getLocation();
			String oldEnd = null;
			String newEnd = null;
			
			if (str.length() > 0)
				name = stream.getName();
			else
				str = null;
				
			if (name.endsWith("#CUBE#"))
			{
				name = name.substring(0, name.length() - 6);
				if (isCubeFAC3)
					newEnd = "_c3";
				else
					oldEnd = "#CUBE#";
			}
			if (name.endsWith("#DOT3#"))
			{
				name = name.substring(0, name.length() - 6);
				if (isNormalMapUT3)
					newEnd = "_n";
				else
					oldEnd = "#DOT3#";
			}
			// merged diffuse and alpha textures get the "da" suffix
			if (newEnd != null)
				newEnd += "da";
			else
				newEnd = "_da";
			
			String fileName = null;
			String extName = new Stream(name).getExtension();
			if (format != null)
				fileName = "." + format;
			else
				fileName = "." + extName;
			if (oldEnd != null)
				fileName += oldEnd;
			
			final int maxLength = maxSize - fileName.length();
			
			int index = 0;
			boolean hasNumber = false;
			// The type letter is always "d", so merged textures share the baseName-d-N numbering
			// with exported diffuse maps through `usedPaths`.
			if (rename)
			{
				name = baseName;
				
				String type = null;
				switch (Map.MapType.Diffuse)
				{
					case Diffuse:
						type = "d";
						break;
					case Normal:
						type = "n";
						break;
					case Height:
						type = "h";
						break;
					case Opacity:
						type = "a";
						break;
					case Reflect:
					case Refract:
						type = "env";
						break;
					case Specular:
						type = "s";
						break;
					case Emission:
						type = "e";
						break;
					case Lightmap:
						type = "l";
						break;
					default:
						throw new RuntimeException();
				}
				name += "-" + type;

				name += "-" + index;
				index = 1;
				hasNumber = true;
			}
			else
			{
				name = name.substring(0, name.length() - extName.length() - 1);
				if (newEnd != null)
				{
					name += newEnd;
					hasNumber = true;
				}
			}
			if (maxSize != Integer.MAX_VALUE)
			{
				hasNumber = name.length() > maxLength;
				name = trimName(name, maxLength);
			}
			else
			{
				if (str != null)
					name = new Stream(str, name).getPath();
				if (prependPath != null)
					name = new Stream(prependPath, name).getPath();
			}
			
			while (usedPaths.contains(name))
			{
				if (rename)
				{
					name = name.substring(0, name.lastIndexOf("-") + 1);
					name += index;
					index++;
					name = trimName(name, maxLength);
				}
				else if (hasNumber)
				{
					name = name.substring(0, name.length() - 1);
					name += index;
					index++;
				}
				else
					break;
			}
			usedPaths.add(name);
			
			this.mergedName = name + fileName;
			
			// `mergedName`, possibly with a directory, goes into the material map; `mergedPath` is
			// the bare file name used for the temp file and the returned entry.
			String tmp = this.mergedName;
			if (tmp.endsWith("#CUBE#"))
				tmp = tmp.substring(0, tmp.length() - 6);
			if (tmp.endsWith("#DOT3#"))
				tmp = tmp.substring(0, tmp.length() - 6);
			tmp = new Stream(tmp).getName();
			if (maxSize != Integer.MAX_VALUE && usedBaseNames.contains(tmp))
				throw new IllegalStateException();
			usedBaseNames.add(tmp);
			this.mergedPath = tmp;
		}
		
		/**
		 * Reads the first file of each source directly rather than through `process`, so height,
		 * alpha-removal and DOT3 steps do not apply. Either read returning null yields an empty
		 * list. Opacity is resized to the final size of the diffuse texture before being copied
		 * into its alpha.
		 */
		@Override
		public final Array getOutputs()
		{
			final Array files = new Array();
			final ITexture dif = TextureIO.get().readTexture(diffuseSource.files[0].stream);
			final ITexture opa = TextureIO.get().readTexture(opacitySource.files[0].stream);
			if ((dif == null) || (opa == null))
				return files;
			
			ITexture combined = dif;
			if (! combined.hasAlpha())
				combined = TextureUtils.addAlphaChannel(combined);
			
			if (outer.maxDimensions != null && (combined.getWidth() > outer.maxDimensions.x || 
								  combined.getHeight() > outer.maxDimensions.y || 
								  combined.getDepth() > outer.maxDimensions.z))
			{
				combined = TextureUtils.resize(
						combined,
						MathFunc.min(combined.getWidth(), outer.maxDimensions.x), 
						MathFunc.min(combined.getHeight(), outer.maxDimensions.y), 
						MathFunc.min(combined.getDepth(), outer.maxDimensions.z));
			}
			if (outer.maxPowTwo)
			{
				final int ow = MathFunc.nearestPowerOfTwo(combined.getWidth());
				final int oh = MathFunc.nearestPowerOfTwo(combined.getHeight());
				final int od = MathFunc.nearestPowerOfTwo(combined.getDepth());
				if ((combined.getWidth() != ow) || 
						(combined.getHeight() != oh) ||
						(combined.getDepth() != od))
				{
					combined = TextureUtils.resize(
							combined,
							ow,
							oh,
							od);
				}
			}
			
			final ITexture opa2 = TextureUtils.resize(
					opa, 
					combined.getWidth(), 
					combined.getHeight(), 
					combined.getDepth());
			TextureUtils.copyRToA(combined, opa2);
			
			final File temp = outer.createTempFile(mergedPath);
			if (temp == null)
				return files;
			final Stream stream = new Stream(temp.getAbsolutePath());
			final TextureWriterParam param = new TextureWriterParam(stream);
			param.useDefaultCompression = outer.defaultCompression;
			param.openGLEsCompression = outer.openglEsCompression;
			param.useLzmaCompression = outer.useLzma;
			param.encryptionKey = (byte[])outer.encryptionKey;
			try
			{
				TextureIO.get().writeTexture(param, combined);
			}
			catch (IOException e)
			{
				Log.printStack(e);
				return files;
			}
			files.add(new WrittenFile(mergedPath, stream, true));
			
			return files;
		}
	}
	
	/**
	 * A `maxSize` of zero or less means no limit. Options are whitespace-separated tokens; tokens
	 * that match no branch are ignored, while a token that fails to parse is rethrown as an
	 * IOException.
	 */
	private TextureWriter(ModelWriterSettings settings, Finder finder, int maxSize, String writerOptions) throws IOException
	{
		this.settings = settings;
		this.finder = finder;
		this.maxSize = maxSize <= 0 ? Integer.MAX_VALUE : maxSize;
		
		IWorker internalWorker = IxleDex.get().getInternalWorker();
		
		this.worker = (internalWorker == null ? new WorkerQueue() : internalWorker);
		this.taskQueue = new TaskQueue();
		
		boolean ignoreWrite = false;
		Vec3i maxDimensions = null;
		Map.MapType[] filters = new Map.MapType[0];
		String format = null;
		boolean defaultCompression = false;
		boolean openglEsCompression = false;
		boolean removeAlpha = false;
		boolean mergeDiffuseAlpha = false;
		boolean maxPowTwo = false;
		String prependPath = null;
		boolean rename = false;
		
		if (writerOptions != null)
		{
			final StringTokenizer st = new StringTokenizer(writerOptions);
			while (st.hasMoreTokens())
			{
				final String o = st.nextToken();
				
				try
				{
					if (o.equals("-ignoreWrite"))
					{
						ignoreWrite = true;
						continue;
					}
					
					// Parses "-maxSize=WxH" or "-maxSize=WxHxD", with depth 1 by default, e.g.
					// "-maxSize=1024x512" gives (1024, 512, 1); a missing or non-numeric part
					// throws.
					if (o.startsWith("-maxSize="))
					{
						final String a = o.substring(9);
						final StringTokenizer s = new StringTokenizer(a, "x");
						final int w = Integer.parseInt(s.nextToken());
						final int h = Integer.parseInt(s.nextToken());
						final int d = s.hasMoreTokens() ? Integer.parseInt(s.nextToken()) : 1;
						maxDimensions = new Vec3i(w, h, d);
						continue;
					}
					
					if (o.equals("-defaultCompression"))
					{
						defaultCompression = true;
						continue;
					}
					
					if (o.equals("-openglEsCompression"))
					{
						openglEsCompression = true;
						continue;
					}
					
					if (o.equals("-maxPowTwo"))
					{
						maxPowTwo = true;
						continue;
					}
					
					// Parses "-filters=Normal|Height"; `valueOf` throws on an unknown type name,
					// which becomes the IOException.
					if (o.startsWith("-filters="))
					{
						final String a = o.substring(9);
						final StringTokenizer s = new StringTokenizer(a, "|");
						final Array l = new Array();
						while (s.hasMoreTokens())
						{
							final Map.MapType type = Map.MapType.valueOf(s.nextToken());
							if (type != null)
								l.add(type);
						}
						filters = new Map.MapType[l.size()];
						l.toArray(filters);
						continue;
					}
					
					if (o.startsWith("-format="))
					{
						format = o.substring(8);
						continue;
					}
					
					// Any value other than "off" turns the option on, e.g. "-removeAlpha=yes".
					if (o.startsWith("-removeAlpha="))
					{
						final String a = o.substring(13);
						if (a.equals("off"))
							removeAlpha = false;
						else
							removeAlpha = true;
						continue;
					}
					
					if (o.startsWith("-mergeDiffuseAlpha="))
					{
						final String a = o.substring(19);
						if (a.equals("off"))
							mergeDiffuseAlpha = false;
						else
							mergeDiffuseAlpha = true;
						continue;
					}
					
					if (o.startsWith("-prependPath="))
					{
						prependPath = o.substring(13);
						continue;
					}
					
					// Matched by prefix, so any token starting with "-rename" enables renaming.
					if (o.startsWith("-rename"))
					{
						rename = true;
						continue;
					}
				}
				catch (Throwable t)
				{
					throw ParserUtils.toIOException("Unrecognized argument", t);
				}
			}
		}
		
		// The model file name without its extension, e.g. "scene.obj" gives "scene"; it is the
		// stem for renamed outputs.
		final String oldName = settings.stream.getName();
		final String oldExt = settings.stream.getExtension();
		final String baseName = (oldExt.length() > 0 ? oldName.substring(0, oldName.length() - oldExt.length() - 1) : oldName);
		
		this.ignoreWrite = ignoreWrite;
		this.maxPowTwo = maxPowTwo;
		this.maxDimensions = maxDimensions != null ? maxDimensions.clone() : null;
		this.format = format;
		this.removeAlpha = removeAlpha;
		this.mergeDiffuseAlpha = mergeDiffuseAlpha;
		this.filters = filters;
		this.defaultCompression = defaultCompression;
		this.openglEsCompression = openglEsCompression;
		this.prependPath = prependPath;
		this.rename = rename;
		this.baseName = baseName;
		
		this.usedPaths = new HashSet();
		this.usedBaseNames = new HashSet();
		
		this.outputs = new Array();
		this.tempFiles = new Array();
		
		// Pass-through holds only when none of these four options is set; `maxPowTwo` and the
		// compression flags do not affect this test.
		this.passThrough = (this.format == null &&
				this.maxDimensions == null &&
				this.removeAlpha == false &&
				this.mergeDiffuseAlpha == false);
	}
	
	/**
	 * Not final because `create` sets them after construction, and only when the format is "tex".
	 */
	private boolean useLzma = false;
	private Object encryptionKey = null;
	private final ModelWriterSettings settings;
	private final Finder finder;
	private final int maxSize;
	private final IWorker worker;
	private final TaskQueue taskQueue;
	
	private final boolean ignoreWrite;
	private final boolean maxPowTwo;
	private final Vec3i maxDimensions;
	private final String format;
	private final boolean removeAlpha;
	private final boolean mergeDiffuseAlpha;
	private final Map.MapType[] filters;
	private final boolean defaultCompression;
	private final boolean openglEsCompression;
	private final String prependPath;
	private final boolean rename;
	private final String baseName;
	
	/**
	 * `usedPaths` holds stems without an extension; `usedBaseNames` holds bare file names with
	 * extension. Both are shared by every output of this writer.
	 */
	private final HashSet usedPaths;
	private final HashSet usedBaseNames;
	/**
	 * `outputs` keeps the order of creation. `tempFiles` collects every file from `createTempFile`
	 * so that `waitAsync` can delete them.
	 */
	private final Array outputs;
	private final Array tempFiles;
	
	private final boolean passThrough;
	
	/**
	 * Splits the name into base and ".ext" and pads each with random digits to at least three
	 * characters, e.g. "a.dds" gives base "a" plus two digits, with ".dds" unchanged. A failure is
	 * logged and null is returned; callers then skip that output.
	 */
	private final File createTempFile(String name)
	{
		File temp;
		final Stream stream = new Stream(name);
		String ext = "." + stream.getExtension();
		String base = stream.getName().substring(0, stream.getName().length() - ext.length());
		while (base.length() < 3)
			base += (int)(Math.random() * 9.0d);
		while (ext.length() < 3)
			ext += (int)(Math.random() * 9.0d);
		try
		{
			temp = ParserUtils.createTempFile(base, ext);
			tempFiles.add(temp);
		}
		catch (Exception e)
		{
			Log.printStack(e);
			temp = null;
		}
		return temp;
	}
	
	/**
	 * Processes the file in full, reading it again, and checks its alpha mode; a null texture
	 * gives false, so alpha test is not forced.
	 */
	private static boolean isNotAlphaBlended(TextureFile file)
	{
		final ITexture tex = file.process();
		return tex != null && (tex.getAlphaMode(5) != TextureID.AlphaMode.AlphaBlend);
	}
	
	/**
	 * Has no effect without a size limit. In rename mode the characters are removed from the
	 * baseName part before the first '-', keeping "-type-index" intact: "longname-d-0" with
	 * maxLength 10 gives "longna-d-0". Otherwise the tail is cut.
	 */
	private String trimName(String name, int maxLength)
	{
		if (maxSize != Integer.MAX_VALUE)
		{
			final int diff = name.length() - maxLength;
			if (diff > 0)
			{
				if (rename)
				{
					final int index = name.indexOf("-");
					name = name.substring(0, index - diff) + name.substring(index, name.length());
				}
				else
				{
					name = name.substring(0, maxLength);
				}
				
			}
		}
		return name;
	}
	
	/**
	 * Builds the writer, removes filtered maps, creates or reuses an output for each material map,
	 * and points the map at the new name. Maps that cannot be resolved are removed from their
	 * material.
	 */
	public static TextureWriter create(ModelWriterSettings settings, Model model, boolean useExecutor, int maxSize) throws IOException
	{
		final TextureWriter packer = new TextureWriter(settings, model.assets.getTextureFinder(), maxSize, settings.textureWriterOptions);
		
		// LZMA and the key are copied from the settings only for the "tex" format.
		if (null != packer.format && packer.format.equalsIgnoreCase("tex"))
		{
			packer.useLzma = settings.lzmaCompression;
			packer.encryptionKey = settings.key;
		}
		
		// With -ignoreWrite no output is created and materials are left untouched, so
		// `getTextures` returns nothing.
		if (!packer.ignoreWrite)
		{
			final AssetManager assets = model.assets;
			final HashSet materials = Utils.listMaterials(model, true);
			
			// The filter pass runs over all materials before any output is built, so filtered maps
			// never reserve names.
			for (MaterialStandard mat : (HashSet<MaterialStandard>)materials)
			{
				final MapList texMap = mat.getSurfaceDefault().getMapList();
				final Iterator ti = texMap.iterator();
				while (ti.hasNext())
				{
					final Map texSty = (Map)ti.next();
					final Map.MapType type = texSty.type;
					
					boolean discard = false;
					for (Map.MapType t : packer.filters)
					{
						if ((t == type))
						{
							discard = true;
							break;
						}
					}
					
					if (discard)
						ti.remove();
				}
			}
			
			for (MaterialStandard mat : (HashSet<MaterialStandard>)materials)
			{
				final SurfaceStandard cmat = mat.getSurfaceDefault();
				final MapList texMap = cmat.getMapList();
				
				// In pass-through mode, an existing `ConvertedTexture` is reused by
				// case-insensitive texture name; the exact class check excludes `ExportedTexture`.
				// Maps with no texture name, or whose files were not all found, are removed.
				if (packer.passThrough)
				{
					final Iterator coi = texMap.iterator();
					while (coi.hasNext())
					{
						final Map texSty = (Map)coi.next();
						final String texName = texSty.getTextureName();
						ConvertedTexture conv = null;
						if (texName != null)
						{
							for (TextureOutput output : (Iterable<TextureOutput>)packer.outputs)
							{
								if (output.getClass() != ConvertedTexture.class)
									continue;
								conv = (ConvertedTexture)output;
								if (conv.textureName.equalsIgnoreCase(texName))
									break;
								conv = null;
							}
							if (conv == null)
							{
								final MapSource src = packer.new MapSource(packer.finder, texSty);
								if (src.files.length == 0)
									conv = null;
								else
								{
									conv = packer.new ConvertedTexture(src);
									packer.outputs.add(conv);
									texSty.setTexture(assets, conv.outputPath);
								}
							}
							else
								texSty.setTexture(assets, conv.outputPath);
						}
						if (conv == null)
							coi.remove();
					}
				}
				else
				{
					AlphaMergedTexture mergedTexture = null;
					
					// Merging needs both a Diffuse and an Opacity map with texture names, and
					// exactly one file each, which excludes cubes. An existing merged output for
					// the same pair is reused.
					if (packer.mergeDiffuseAlpha)
					{
						final MapList matMap = mat.getSurfaceDefault().getMapList();
						final Map diffuseSty = matMap.get(Map.MapType.Diffuse);
						final Map opacitySty = matMap.get(Map.MapType.Opacity);
						
						if ((diffuseSty == null) ||
							   (diffuseSty.getTextureName() == null) ||
							   (opacitySty == null) ||
							   (opacitySty.getTextureName() == null))
						{
							mergedTexture = null;
						}
						else
						{
							final String diffuseTexName = diffuseSty.getTextureName();
							final String opacityTexName = opacitySty.getTextureName();
							
							mergedTexture = null;
							for (TextureOutput output : (Iterable<TextureOutput>)packer.outputs)
							{
								if (output.getClass() != AlphaMergedTexture.class)
									continue;
								mergedTexture = (AlphaMergedTexture)output;
								if (mergedTexture.diffuseName.equalsIgnoreCase(diffuseTexName) && mergedTexture.opacityName.equalsIgnoreCase(opacityTexName))
									break;
								mergedTexture = null;
							}
							if (mergedTexture == null)
							{
								final MapSource diffuseSource = packer.new MapSource(packer.finder, diffuseSty);
								final MapSource opacitySource = packer.new MapSource(packer.finder, opacitySty);
								if ((diffuseSource.files.length != 1) || (opacitySource.files.length != 1))
									mergedTexture = null;
								else
								{
									mergedTexture = packer.new AlphaMergedTexture(diffuseSource, opacitySource);
									packer.outputs.add(mergedTexture);
									diffuseSty.setTexture(assets, mergedTexture.mergedName);
								}
							}
							else
								diffuseSty.setTexture(assets, mergedTexture.mergedName);
						}
					}
					// After a merge, diffuse alpha is enabled and alpha test is forced when the
					// opacity is not alpha-blended, unless it is already forced. The Opacity map
					// is removed and unreferenced, so it is not exported on its own.
					if (mergedTexture != null)
					{
						cmat.setUseDiffuseAlpha(true);
						if (!cmat.isForceAlphaTest())
							cmat.setForceAlphaTest(isNotAlphaBlended(mergedTexture.opacitySource.files[0]));
						final Map map = texMap.remove(Map.MapType.Opacity);
						if (map != null)
							map.unreferenceAssets();
					}
					final Iterator coi = texMap.iterator();
					while (coi.hasNext())
					{
						final Map texSty = (Map)coi.next();
						// The Diffuse map already points at the merged texture, so the export loop
						// skips it.
						if ((mergedTexture != null) && (texSty.type == Map.MapType.Diffuse))
							continue;
						final String textureName = texSty.getTextureName();
						ExportedTexture exported = null;
						if (textureName != null)
						{
							for (TextureOutput output : (Iterable<TextureOutput>)packer.outputs)
							{
								if (output.getClass() != ExportedTexture.class)
									continue;
								exported = (ExportedTexture)output;
								if (exported.textureName.equalsIgnoreCase(textureName))
									break;
								exported = null;
							}
							if (exported == null)
							{
								final MapSource source = packer.new MapSource(packer.finder, texSty);
								if (source.files.length == 0)
									exported = null;
								else
								{
									exported = packer.new ExportedTexture(source);
									packer.outputs.add(exported);
									texSty.setTexture(assets, exported.outputPath);
								}
							}
							else
							{
								texSty.setTexture(assets, exported.outputPath);
							}
						}
						if (exported != null)
						{
							// An Opacity map exported on its own gets the same alpha-test
							// decision, based on its first file.
							if ((texSty.type == Map.MapType.Opacity) && !cmat.isForceAlphaTest())
								cmat.setForceAlphaTest(isNotAlphaBlended(exported.source.files[0]));
						}
						else
							coi.remove();
					}
				}
			}
		}
		
		// Queues one `TextureWriteTask` per output on the worker, passing the model's location;
		// `waitAsync` waits for this queue.
		if (useExecutor)
		{
			final String sourcePath = settings.stream.getLocation();
			for (TextureOutput output : (Iterable<TextureOutput>)packer.outputs)
			{
				final TextureWriteTask task = new TextureWriteTask(packer, output, sourcePath);
				packer.taskQueue.queue(task, packer.worker);
			}
		}
		
		return packer;
	}
	
	/**
	 * Calls `getOutputs` on every output, so exported and merged textures are processed and
	 * written again on each call. Entries are keyed by bare file name, and a later duplicate
	 * replaces an earlier one.
	 */
	public final Iterable<java.util.Map.Entry<String, Stream>> getTextures()
	{
		final HashMap<String, Stream> map = new HashMap<String, Stream>();
		for (TextureOutput output : (Iterable<TextureOutput>)outputs)
		{
			final Iterable iterable = output.getOutputs();
			for (WrittenFile stream : (Iterable<WrittenFile>)iterable)
			{
				map.put(stream.path, stream.stream);
			}
		}
		return map.entrySet();
	}
	
	/**
	 * Deletes every temp file created so far once the queued tasks finish, which invalidates
	 * streams marked `isTemporary`; clearing the list means a repeat call deletes nothing.
	 */
	public final void waitAsync()
	{
		taskQueue.waitQueueEmpty();
		
		for (int i = 0; i < tempFiles.size(); i++)
		{
			File temp = (File)tempFiles.get(i);
			temp.delete();
		}
		tempFiles.clear();
	}
	
}

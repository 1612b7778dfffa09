/*
 * Keeps named Texture handles, reads their image data through a Finder, and uploads that data to
 * the graphics card through a TextureLoader. read() turns files into a pending TextureEntry,
 * converting or compressing images to formats the GL flags allow. load() later turns pending
 * entries into TextureIDs and pushes each new id into the cached Texture, firing OnLoad listeners.
 * use() and get() hand out cached Textures synced with the loaded ids, and the unload and destroy
 * methods free ids and optionally drop cache entries. Names that fail to read or upload are
 * remembered and skipped until resetFailures() or a forced read.
 */
package com.ixledex.texture;

import com.ixledex.io.Finder;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.util.SoftHashMap;
import normalmap.NormalMapConverter;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Directory of Texture object.
 */
public class TextureList implements Iterable {
	
	/**
	 * Suffix marking a cube map: it is stripped, and the remaining file name is expanded into six
	 * face files by inserting each CUBEMAP_SUFFIXE entry before the extension, in this order.
	 */
	public static final String CUBEMAP_EXT = "#CUBE#";
	public static final String DOT3_EXT = "#DOT3#";
	public static final String[] CUBEMAP_SUFFIXE = { 
		"_posx", "_negx", "_posy", "_negy", "_posz", "_negz" };
	
	private TextureLibrary library;
	private TextureParam defaultParam;

	/**
	 * use() creates entries here under a lock on this map, and unload with clear removes them.
	 */
	private final SoftHashMap textureCache = new SoftHashMap(new ConcurrentHashMap()); // name, Texture
	/**
	 * Name to TextureEntry holding image data that has been read but not yet uploaded;
	 * resolveTexture removes the entry once an upload or reload has been attempted.
	 */
	private final ConcurrentHashMap pendingLoads = new ConcurrentHashMap(); 
	/**
	 * resolveTexture treats an entry whose id is 0 as absent and uploads again.
	 */
	private final ConcurrentHashMap loadedIds = new ConcurrentHashMap(); // name, TextureId

	private final TextureLoader loader;
	private final OnLoad onLoad = new OnLoad();

	/**
	 * Names whose read or first upload failed; read without force and load(igl) skip them until
	 * resetFailures or a later successful read removes the name.
	 */
	private final Set failedNames = Collections.synchronizedSet(new HashSet ());

	/* gl properties */
	private volatile boolean supportsS3tc;
	private volatile boolean supportsRgtcLatc;
	private volatile boolean supportsShaderCompressed;
	private volatile boolean supportsEtc1;
	private volatile boolean supportsFloat;
	private volatile boolean supportsLuminanceAlpha;
	
	/**
	 * All support flags start true, so a read before the first load(igl) or readAndLoad assumes
	 * every format is supported and may compress into a format the GL then lacks.
	 */
	public TextureList(final TextureLoader loader) {
		this.loader = loader;
		this.supportsS3tc = true;
		this.supportsRgtcLatc = true;
		this.supportsShaderCompressed = true;
		this.supportsEtc1 = true;
		this.supportsFloat = true;
		this.supportsLuminanceAlpha = true;
	}

	private static ITexture findTexture(Finder finder, final String filename) {
		final Stream file = finder.find(filename);
		// Null means the finder had no such file; otherwise the stream is parsed by TextureIO.
		return file == null ? null : TextureIO.get().readTexture(file);
	}
	
	/**
	 * Every path with a pending entry sets flag, so the entry is always consumed, whether the
	 * upload worked or not. A first upload that fails adds the name to failedNames and returns
	 * null. A failed reload keeps the old id and returns it.
	 */
	private final TextureID resolveTexture(IGL igl, final String name) {
		TextureID newID = (TextureID) this.loadedIds.get(name);
		// An id of 0 is treated as no texture, so a fresh loadTexture is done instead of a reload.
		if (newID != null && newID.id == 0) newID = null;

		final TextureEntry entry = (TextureEntry) this.pendingLoads.get(name);
		boolean flag = false;
		
		if (entry != null) {
			if (newID == null) {
				newID = loader.loadTexture(igl, entry.textures, entry.param, entry.rgbMode, entry.alphaMode);
				if (loader.isTexture(igl, newID)) {
					newID.set(name, newID.getWidth(), newID.getHeight());
				} else {
					newID = null;
				}
				
				if (newID != null) {
					this.loadedIds.put(name, newID);
					Log.printf("Texture loaded: %s (%d)\n", newID.getName(), newID.id);
					flag = true;
				} else {
					this.failedNames.add(name);
					Log.printf("Texture not loaded: %s\n", name);
					flag = true;
				}
			} else {
				// An id already exists, so its contents are replaced rather than a new id being
				// allocated.
				boolean loaded = loader.reloadTexture(igl, newID, entry.textures, entry.param) 
					&& loader.isTexture(igl, newID);
	
				if (loaded) {
					newID.set(name, newID.getWidth(), newID.getHeight());
				}
				// The id stays registered even when the reload failed, so callers keep the old
				// image.
				loadedIds.put(name, newID);
			
				if (loaded) {
					Log.printf("Texture reloaded: %s (%d)\n", newID.getName(), newID.id);
				} 
				flag = true;
			}
		}
		
		final Texture texture = (Texture) this.textureCache.get(name);
		// The cached Texture is updated and listeners fire whenever new data was processed or its
		// id differs, including when the result is null after a failure.
		if (texture != null && (entry != null || texture.get() != newID)) {
			texture.set(newID);
			notifyLoaded(texture);
		}
		
		if (flag) {
			this.pendingLoads.remove(name);
		}
		return newID;
	}
	
	/**
	 * Needs the GL context of igl. The shader path requires shader support plus either RGTC/LATC
	 * or 3Dc compression.
	 */
	private final void updateSupportFlags(IGL igl) {
		this.supportsS3tc = igl.isSupported(GLApiExt.textureCompressedS3tc);
		this.supportsRgtcLatc = 
			igl.isSupported(GLApiExt.textureCompressedRgtc) || 
			igl.isSupported(GLApiExt.textureCompressedLatc);
		this.supportsEtc1 = igl.isSupported(GLApiExt.textureCompressedEtc1);
		this.supportsShaderCompressed = 
			igl.isSupported(GLApiExt.shader) && 
			(supportsRgtcLatc || igl.isSupported(GLApiExt.textureCompressed3dc)); 
		this.supportsFloat = igl.isSupported(GLApiExt.textureFloat);
		this.supportsLuminanceAlpha = igl.isSupported(GLApiExt.textureLuminanceAlpha);
	}

	/**
	 * The key removed is the id's own name, which resolveTexture sets to the map key.
	 */
	private final void unloadTextureId(IGL igl, final TextureID id) {
		final String name = id.getName();
		this.loadedIds.remove(name);
		this.loader.unloadTexture(igl, id);
		Log.printf("Unload texture: %s (%d)\n", name, id.id);
	}
	
	/**
	 * Each cached Texture is unloaded first, skipping referenced ones when unreferencedOnly is
	 * set. With all requested, the loop then frees ids left in loadedIds, and each unloadTextureId
	 * removes its key, so the map shrinks by one per pass.
	 */
	private final void unloadTextures(IGL igl, final boolean unreferencedOnly, final boolean clear) {
		/* call unload on every Texture in cache*/
		for (Texture texture : (Collection<Texture>) this.textureCache.values()) {
			if (unreferencedOnly && texture.getRefCount() > 0) continue;
			unload(igl, texture, clear);
		}

		if (!unreferencedOnly) { // delete all textures
			while (!this.loadedIds.isEmpty()) {
				TextureID id = (TextureID) this.loadedIds.values().iterator().next();
				unloadTextureId(igl, id);
			}
		}
	}

	/**
	 * Listeners fire only when the Texture goes from no id to an id, not when an id is replaced or
	 * cleared.
	 */
	private final void syncTexture(final Texture texture) {
		TextureID id = (TextureID) this.loadedIds.get(texture.name);
		boolean notify = texture.get() == null && id != null;
		texture.set(id);
		if (notify) notifyLoaded(texture);
	}

	/**
	 * Case numbers come from getFormatCaseTable: 1 uncompressed, 2 to 7 float, 8 to 10 S3TC, 11
	 * RGTC/LATC, 12 the shader path, 13 ETC1. Unknown (14) and unmapped formats (0) fall through
	 * to false.
	 */
	private final boolean isFormatSupported(final ITexture texture) {
		boolean supported = false;
		
		switch (getFormatCaseTable()[TextureUtils.getFormat(texture).ordinal()]) {
		case 1: // NoCompression
			// One or two channel uncompressed images need luminance alpha support; three or four
			// channel ones are always accepted.
			supported = texture.getNumChannels() <= 2 ? supportsLuminanceAlpha : true;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			supported = supportsFloat;
			break;
		case 8:
		case 9:
		case 10:
			supported = this.supportsS3tc;
			break;
		case 11:
			supported = this.supportsRgtcLatc;
			break;
		case 12:
			supported = this.supportsShaderCompressed;
			break;
		case 13:
			supported = this.supportsEtc1;
			break;
		}
		
		return supported;
	}
	
	private final void notifyLoaded(final Texture texture) {
		this.onLoad.fireProgressLoad(texture);
	}
	
	/**
	 * Example: "bump.png#DOT3#" gives {"bump.png"}, and "sky.jpg#CUBE#" gives six names from
	 * "sky_posx.jpg" to "sky_negz.jpg". DOT3 is tested first, so a name ending in the DOT3 suffix
	 * is never expanded as a cube.
	 */
	public static String[] mapNameToFileName(String name) {
		String[] mapped;
		
		if (name.endsWith(TextureList.DOT3_EXT)) {
			mapped = new String[] { name.substring(0, name.length() - TextureList.DOT3_EXT.length()) };
		} else if (name.endsWith(TextureList.CUBEMAP_EXT)) {
			name = name.substring(0, name.length() - TextureList.CUBEMAP_EXT.length());
			String ext = "." + new Stream(name).getExtension();
			// ext includes the dot, so "sky.jpg" becomes "sky" before the suffixes are added.
			name = name.substring(0, name.length() - ext.length());
			mapped = new String[] {
					name + TextureList.CUBEMAP_SUFFIXE[0] + ext,
					name + TextureList.CUBEMAP_SUFFIXE[1] + ext,
					name + TextureList.CUBEMAP_SUFFIXE[2] + ext,
					name + TextureList.CUBEMAP_SUFFIXE[3] + ext,
					name + TextureList.CUBEMAP_SUFFIXE[4] + ext,
					name + TextureList.CUBEMAP_SUFFIXE[5] + ext };
		} else {
			mapped = new String[] { name };
		}
		
		return mapped;
	}

	/**
	 * Adds a new listener which will be notified, if a texture is loaded.
	 * @param listener OnLoadListener
	 */
	public final void addOnLoadListener(final OnLoadListener listener) {
		this.onLoad.addOnLoadListener(listener);
	}

	public final void destroyAll(IGL igl) {
		unloadTextures(igl, false, true);
	}

	public final void destroyUnreferenced(IGL igl) {
		unloadTextures(igl, true, true);
	}

	/**
	 * Returns a texture with the given name.
	 * The reference counter is left unchanged.
	 * @param name
	 * @return Texture with the given name.
	 */
	public final Texture get(String name) {
		// use() adds one reference and release() removes it, so the count is unchanged, but the
		// cache entry is still created and synced.
		final Texture texture = use(name);
		texture.release();
		return texture;
	}

	/**
	 * @return TextureParam object or <code>null</code>
	 */
	public final TextureParam getDefaultTextureParam() {
		return defaultParam;
	}
	
	/**
	 * @return Number of textures loaded to the graphics card.
	 */
	public final int getNumLoadedTextures() {
		return loadedIds.size();
	}

	/**
	 * Return TextureLibrary assigned to this TextureList object.
	 * @return TextureLibrary or <code>null</code>
	 */
	public final TextureLibrary getTextureLibrary() {
		return library;
	}

	/**
	 * Returns TextureLoader which this TextureList delegates loading/unloading
	 * to the graphic card to.
	 * @return TextureLoader
	 */
	public final TextureLoader getTextureLoader() {
		return loader;
	}

	@Deprecated
	public final ITexture[] getTextureSw(final Texture texture) {
		final TextureEntry entry = (TextureEntry) this.pendingLoads.get(texture.name);
		return entry != null ? entry.textures : null;
	}

	public final boolean hasPendingLoading() {
		return !this.pendingLoads.isEmpty();
	}

	public final boolean isPendingLoading(final Texture texture) {
		// The Texture is synced first, so it picks up an id that another call already loaded.
		syncTexture(texture);
		return this.pendingLoads.containsKey(texture.name);
	}

	@Override
	public final Iterator iterator() {
		return this.loadedIds.values().iterator();
	}
	
	/**
	 * Returns how many pending names were uploaded. GL flags are refreshed first so this and later
	 * reads see the real support.
	 */
	public final int load(IGL igl) {
		updateSupportFlags(igl);
		
		int count = 0;
		// Each success removes its entry from pendingLoads, so the enumeration restarts fresh from
		// the labelled loop.
		nextTexture:
		while (!this.pendingLoads.isEmpty()) {
			final Enumeration keys = this.pendingLoads.keys();
			
			while (keys.hasMoreElements()) {
				final String name = (String) keys.nextElement();
				if (this.failedNames.contains(name)) continue;
				if (resolveTexture(igl, name) != null) {
					++count;
					continue nextTexture;
				}
			}
			// Reached when a full pass produced no id, e.g. all remaining names are in
			// failedNames, which prevents an endless loop.
			break;
		}

		return count;
	}
	
	/**
	 * With nothing pending, this just syncs the Texture with the loaded id or null, notifying on
	 * any change.
	 */
	public final void load(IGL igl, final Texture texture) {
		final TextureID id = resolveTexture(igl, texture.name);
		if (texture.get() != id) {
			texture.set(id);
			notifyLoaded(texture);
		}
	}
	
	/**
	 * After context loss every id is invalid, so the ids are dropped without asking the loader to
	 * free them. A later read without force then reads the files again, because the names are
	 * neither loaded nor pending.
	 */
	public final void onContextLost() {
		this.loadedIds.clear();
		for (final Texture texture : (Collection<Texture>) this.textureCache.values()) {
			texture.set(null);
		}
	}

	/**
	 * Checks each image against the GL flags, then converts unsupported images, picks parameters,
	 * and compresses if the target format is supported. The result is stored as a pending entry.
	 * textures must be non-empty with a non-null first element.
	 */
	public final void read(Texture texture, ITexture[] textures, TextureParam param) {
		boolean res;
		
		res = false;
		int i = 0;
		for (ITexture t : textures) {
			// One unsupported image is enough to rebuild the whole array; supported images are
			// carried over unchanged.
			if (t != null && !isFormatSupported(t)) {
				res = true;
				break;
			}
		}
		if (res) {
			/* convert not supported textures to a supported format */
			ITexture[] tex1 = new ITexture[textures.length];
			for (i = 0; i < textures.length; ++i) {
				ITexture t = textures[i];
				ITexture t1 = null;
				if (t != null) {
					if (isFormatSupported(t)) {
						t1 = t;
					} else if (TextureUtils.getFormat(t) == Dds.DdsFormat.NoCompression) {
						final boolean temp;
						t1 = new TextureByte(
							(temp = t.hasAlpha()) ? 4 : 3, 
							t.getWidth(), 
							t.getHeight(), 
							t.getDepth(), 
							temp, 
							t.getNumTextures(), 
							t.getNumLevels());
						TextureUtils.copy(t1, t);
					} else {
						t1 = TextureUtils.copy(t);
					}
					tex1[i] = t1;
				}
			}
			textures = tex1;
		}
		
		String name = texture.name;
		
		// Parameters are taken in this order: the argument, the library entry for the name, the
		// default, then a new TextureParam.
		if (param == null) {
			if (this.library != null) {
				param = (TextureParam) this.library.get(name);
			}
			if (param == null) {
				param = this.defaultParam;
				if (param == null) {
					param = new TextureParam();
				}
			}
		}
		
		// The RGB and alpha modes come from the first image only, measured with the parameter's
		// alpha test threshold.
		final TextureID.RgbMode rgbMode = textures[0].getRgbMode(param.getAlphaTestThreshold());
		final TextureID.AlphaMode alphaMode = textures[0].getAlphaMode(param.getAlphaTestThreshold());
		Dds.DdsFormat texFormat = Dds.DdsFormat.get(param.getCompression());
		
		// Compression is done only for compressed target formats (cases 8 to 13) the GL supports;
		// an uncompressed or float target leaves the data as read.
		switch (getFormatCaseTable()[texFormat.ordinal()]) {
		case 8:
		case 9:
		case 10:
			res = this.supportsS3tc;
			break;
		case 11:
			res = this.supportsRgtcLatc;
			break;
		case 12:
			res = this.supportsShaderCompressed;
			break;
		case 13:
			res = this.supportsEtc1;
			break;
		default:
			res = false;
			break;
		}
		
		if (res) {
			// compress texture
			final Dds.DdsSwizzling swizzling = Dds.DdsSwizzling.get(param.getCompressionSwizzling());
			ITexture[] tex1 = new ITexture[textures.length];
			for (i = 0; i < tex1.length; ++i) {
				final ITexture t = textures[i];
				ITextureCompressed t1;
				
				// Images already compressed are kept, and so are images for which Dds.compress
				// returns null.
				if (t instanceof ITextureCompressed || 
					(t1 = Dds.compress(t, texFormat, swizzling, false)) == null) {
					tex1[i] = t;
				} else {
					tex1[i] = t1;
				}
			}
			textures = tex1;
		}

		final TextureEntry entry = new TextureEntry(textures, param, rgbMode, alphaMode);
		
		name = texture.name;
		// A new read replaces any pending entry of the same name and clears an earlier failure.
		this.pendingLoads.put(name, entry);
		this.failedNames.remove(name);
		Log.printf("Texture read: %s\n", name);
		// The library only gets a clone of the parameters the first time a name is seen.
		if (library != null && !library.contains(name)) {
			library.add(name, param.clone());
		}
	}

	public final boolean read(Finder finder, Texture texture, TextureParam param) {
		return read(finder, texture, param, false);
	}
	
	/**
	 * Reads a texture from the {@link Finder}.
	 * 
	 * @param finder Finder to search for the specified texture.
	 * @param texture Texture
	 * @param param Texture parameter.
	 * @param force If <code>true</code> then the texture is forced to be read again.
	 * @return <code>true</code> if the texture was read; <code>false</code> otherwise.
	 */
	public final boolean read(Finder finder, Texture texture, TextureParam param,
		boolean force) {
		final String name = texture.name;
		if (finder == null || name == null) {
			throw new IllegalArgumentException();
		}

		// Without force, a name already pending or loaded counts as read and a name that failed
		// before is refused, both without touching the finder.
		if (!force) {
			if (this.pendingLoads.containsKey(name) || this.loadedIds.containsKey(name)) {
				return true;
			}
			if (this.failedNames.contains(name)) {
				return false;
			}
		}

		ITexture[] textures = null;
		
		final boolean dot3 = name.endsWith(TextureList.DOT3_EXT);
		String txname = dot3 ? name.substring(0, name.length() - TextureList.DOT3_EXT.length()) : name;
		
		if (name.endsWith(TextureList.CUBEMAP_EXT)) {
			String cubeName = txname.substring(0, txname.length() - TextureList.CUBEMAP_EXT.length());
			final String ext = new Stream(cubeName).getExtension();
			// ext has no dot, hence the extra 1: "sky.jpg#CUBE#" gives cubeName "sky" and ext
			// "jpg".
			cubeName = cubeName.substring(0, cubeName.length() - ext.length() - 1);
			textures = new ITexture[6];
			
			/* each face must exist, otherwise the cube map is not read */
			textures[0] = findTexture(finder, cubeName + TextureList.CUBEMAP_SUFFIXE[0] + "." + ext);
			// Lookup stops at the first missing face; the face order is fixed by CUBEMAP_SUFFIXE.
			if (textures[0] == null) {
				textures = null;
			} else {
				textures[1] = findTexture(finder, cubeName + TextureList.CUBEMAP_SUFFIXE[1] + "." + ext);
				if (textures[1] == null) {
					textures = null;
				} else {
					textures[2] = findTexture(finder, cubeName + TextureList.CUBEMAP_SUFFIXE[2] + "." + ext);
					if (textures[2] == null) {
						textures = null;
					} else {
						textures[3] = findTexture(finder, cubeName + TextureList.CUBEMAP_SUFFIXE[3] + "." + ext);
						if (textures[3] == null) {
							textures = null;
						} else {
							textures[4] = findTexture(finder, cubeName + TextureList.CUBEMAP_SUFFIXE[4] + "." + ext);
							if (textures[4] == null) {
								textures = null;
							} else {
								textures[5] = findTexture(finder, cubeName + TextureList.CUBEMAP_SUFFIXE[5] + "." + ext);
								if (textures[5] == null) {
									textures = null;
								}
							}
						}
					}
				}
			}
		} else {
			textures = new ITexture[] { findTexture(finder, txname) };
			if (textures[0] == null) {
				textures = null;
			} else if (dot3) {
				textures[0] = NormalMapConverter.toDot3(textures[0], 0, false);
			}
		}

		if (textures != null) {
			read(texture, textures, param);
		} else {
			// Recorded so later non-forced reads return false at once.
			this.failedNames.add(name);
			Log.printf("Texture not read: %s\n", name);
		}

		return textures != null;
	}

	@Deprecated
	public final void readAndLoad(IGL igl, Finder finder, Texture texture, TextureParam param) {
		// Flags are refreshed before reading, so any conversion and compression match the current
		// context.
		updateSupportFlags(igl);
		read(finder, texture, param);
		load(igl, texture);
	}
	
	public final void removeOnLoadListener(final OnLoadListener listener) {
		this.onLoad.removeOnLoadListener(listener);
	}

	/**
	 * Resets the saved names of unresolvable textures.
	 */
	public final void resetFailures() {
		this.failedNames.clear();
	}

	/**
	 * Sets the default TextureParam to use when a texture is loaded.
	 * @param param Default TextureParam to use.
	 * @return this TextureList
	 */
	public final TextureList setDefaultTextureParam(TextureParam param) {
		defaultParam = param;
		return this;
	}

	/**
	 * Sets a texture library to use as texture property storage.
	 * @param library Texture library to set.
	 * @return this TextureList
	 */
	public final TextureList setTextureLibrary(TextureLibrary library) {
		this.library = library;
		return this;
	}
	
	/**
	 * Returns an iterable over instances of {@link Texture}.
	 * <br /><br />
	 * NOTE: Use this feature carefully since this iterable uses a SoftHashMap.values() list.
	 * and SoftHashMap removes instances of Texture time to time.
	 * 
	 * @return Iterable over {@link Texture} instances.
	 */
	public final Iterable textureIterable() {
		return this.textureCache.values();
	}

	public final void unload(IGL igl, final Texture texture) {
		unload(igl, texture, false);
	}
	
	/**
	 * Calls the unload method of the TextureLoader, which frees the
	 * texture from the graphics card, and sets the TextureID of the texture
	 * to null. If clear is true the texture is also removed from this list.
	 * Note: be sure, that you dont have any references to the texture before,
	 * since the texture will be garbage collected.  
	 * @param texture
	 * @param clear If clear is <code>true</code> the texture is completly destroyed.
	 */
	public final void unload(IGL igl, final Texture texture, boolean clear) {
		// With clear, the name leaves the cache and pending map even while still referenced; a
		// nonzero count is only logged. The id is detached from the Texture before the loader
		// frees it.
		final String name = texture.name;
		
		if (clear) {
			final int refCount = texture.getRefCount();
			if (refCount != 0) {
				Log.printf("%s destroy with refCount: %d\n", texture.name, refCount);
			}
			
			this.textureCache.remove(name);
			this.pendingLoads.remove(name);
		}

		TextureID id = texture.get();
		texture.set(null);
		if (id != null) unloadTextureId(igl, id);
	}

	public final void unloadAll(IGL igl) {
		unloadTextures(igl, false, false);
	}
	
	/**
	 * To reuse TextureID, unload the texture manually and set a new texture with
	 * set-methods.
	 * @param texture
	 * @return TextureID
	 */
	public final TextureID unloadExternal(Texture texture) {
		// The two-argument remove deletes the mapping only if it still points to this id. The
		// loader is not called, so the caller becomes responsible for the GL object.
		final TextureID id = texture.get();
		this.loadedIds.remove(texture.name, id);
		texture.set(null);
		return id;
	}

	public final void unloadUnreferenced(IGL igl) {
		unloadTextures(igl, true, false);
	}

	/**
	 * Return a Texture instance with the given name.
	 * Caller has to call {@link Texture#release()}.
	 * @param name
	 * @return Texture
	 */
	public final Texture use(String name) {
		// The recheck under the lock ensures that two threads never create two Textures for one
		// name. Either way the returned Texture has exactly one more reference, which the caller
		// must release.
		boolean exists = true;
		
		Texture texture = (Texture) textureCache.get(name);
		if (texture == null) {
			synchronized (textureCache) {
				texture = (Texture) textureCache.get(name);
				if (texture == null) {
					texture = new Texture(name);
					texture.use();
					exists = false;
					textureCache.put(name, texture);
				}
			}
		}
		
		if (exists) {
			texture.use();
		}

		syncTexture(texture);

		return texture;
	}
	
	
	
	/**
	 * Built on first use and indexed by DdsFormat ordinal; 0 marks a format with no case. Two
	 * threads may each build a table, but the contents are the same.
	 */
	private static int[] formatCases = null;
	private static int[] getFormatCaseTable() {
		int[] ct = formatCases;
		if (ct == null) {
			ct = new int[Dds.DdsFormat.values().length];
			
			try {
				ct[Dds.DdsFormat.ATI1.ordinal()] = 11;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.ATI2.ordinal()] = 12;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.DXT1.ordinal()] = 8;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.DXT3.ordinal()] = 9;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.DXT5.ordinal()] = 10;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.ETC1.ordinal()] = 13;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.NoCompression.ordinal()] = 1;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.R16F.ordinal()] = 2;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.R32F.ordinal()] = 5;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.RG16F.ordinal()] = 3;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.RG32F.ordinal()] = 6;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.RGBA16F.ordinal()] = 4;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.RGBA32F.ordinal()] = 7;
			} catch (NoSuchFieldError nsfe) { }
			try {
				ct[Dds.DdsFormat.Unknown.ordinal()] = 14;
			} catch (NoSuchFieldError nsfe) { }
			
			formatCases = ct;
		}
		return ct;
	}
	
	/**
	 * Holds the data of one pending upload: the images, possibly converted or compressed, with the
	 * parameters and modes chosen when they were read.
	 */
	static final class TextureEntry {
		final ITexture[] textures;
		final TextureParam param;
		final TextureID.RgbMode rgbMode;
		final TextureID.AlphaMode alphaMode;
		
		TextureEntry(final ITexture[] textures, final TextureParam param, 
			final TextureID.RgbMode rgbMode, final TextureID.AlphaMode alphaMode) {
			this.textures = textures;
			this.param = param;
			this.rgbMode = rgbMode;
			this.alphaMode = alphaMode;
		}
	}

}

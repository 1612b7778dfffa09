package com.ixledex.material;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Objects;

/**
 * A map attaches a texture to a surface, with tiling and offset for the texture coordinates.
 * <p>
 * Because we have a fixed list of map types
 * (see {@link MapType}) that are used by their index in an array,
 * you should always use the {@link Enum#ordinal()} of the {@link MapType} to read/write from arrays.
 */
public final class Map implements Cloneable, Comparable {
	
	/**
	 * Ordinals index MapList slots and are written to the stream, so reordering or inserting
	 * constants shifts both saved data and slots.
	 */
	public enum MapType {
		Diffuse,
		Diffuse2,
		Normal,
		Height,
		Opacity,
		Reflect,
		Refract,
		Specular,
		Emission,
		Lightmap;
		
		/**
		 * Cached because values() allocates a new array on each call.
		 */
		private static final MapType cachedValues[] = values();
		public static final int size() { return cachedValues.length; }
		public static final MapType[] valuesCached() { return cachedValues; }
	};
	
	private Texture texture;
	private String textureName;
	public MapType type;
	public float uTile=1, vTile=1, uOffset=0, vOffset=0;
	
	
	public Map(MapType type) {
		this.type = type;
	}
	
	protected static final Map read(final ByteInputStream in, final AssetManager assets,
			final String strings[]) throws IOException {
		// The leading flag is passed to Model.readString as the fixed-strings switch; write always
		// emits 1.
		final boolean fixedStrings=in.readByte()>0;
		final Map map = new Map(MapType.valuesCached()[in.readInt()]);
		final String textureName = Model.readString(in, strings, fixedStrings);
		map.setTexture(assets, textureName);
		map.uTile = in.readFloat(); map.vTile = in.readFloat();
		map.uOffset = in.readFloat(); map.vOffset = in.readFloat();
		return map;
	}
	
	@Override
	public final Map clone() {
		final Map clone = new Map(this.type);
		// With a live texture the clone takes its own reference; otherwise only the name is kept
		// for restoreAssetReferences.
		if (this.texture != null) {
			clone.setTexture(this.texture);
		} else {
			clone.textureName = this.textureName;
		}
		clone.uTile = uTile; clone.vTile = vTile; clone.uOffset = uOffset; clone.vOffset = vOffset;
		return clone;
	}
	
	public final int compareTo(Map other) { return ParserUtils.compare(this.getTextureName(), other.getTextureName()); }
	@Override public final int compareTo(Object other) { return compareTo((Map)other); }
	
	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		final Map map = (Map) obj;
		// Only the texture name is compared, not the texture object, so resolved and unresolved
		// maps with equal fields are equal.
		return this.type == map.type &&
				Objects.equals(this.textureName, map.textureName) &&
				this.uTile == map.uTile &&
				this.vTile == map.vTile &&
				this.uOffset == map.uOffset &&
				this.vOffset == map.vOffset;
	}
	
	@Override
	public final int hashCode() {
		// Adding 0f folds -0f into 0f, matching the == comparison in equals.
		return Objects.hash(this.type, this.textureName, this.uTile + 0f, this.vTile + 0f,
				this.uOffset + 0f, this.vOffset + 0f);
	}
	
	/** @return The texture connected to this map
	 */
	public final Texture getTexture() { return this.texture; }
	public final TextureID getTextureID() { return this.texture == null ? null :this.texture.get(); }
	
	/** @return The name of the texture
	 */
	public final String getTextureName() { return this.textureName; }
	
	public final void restoreAssetReferences(final AssetManager assets) {
		if (this.texture == null && this.textureName != null)
			this.setTexture(assets, this.textureName);
	}
	
	/** Set a new texture for this map by name
	 *
	 * @param assets The asset manager providing the texture
	 * @param name The name of the texture to use
	 */
	public final void setTexture(final AssetManager assets, final String name) {
		if (assets.textures == null)
			throw new IllegalArgumentException();
		
		// The reference from use(name) is dropped right after setTexture has taken its own.
		final Texture texture = assets.textures.use(name);
		this.setTexture(texture);
		texture.release();
	}
	
	/** {@link #setTexture(AssetManager, String)} */
	public final void setTexture(final Texture texture) {
		if (this.texture == texture) {
			this.textureName = texture != null ? texture.name : null;
		} else {
			final Texture oldTexture = this.texture;
			this.texture = texture;
			this.textureName = texture != null ? texture.name : null;
			if (texture != null) texture.use();
			if (oldTexture != null) oldTexture.release();
		}
	}
	
	@Override
	public final String toString() { return this.getTextureName(); }
	
	/**
	 * textureName is kept so restoreAssetReferences can load the texture again.
	 */
	public final void unreferenceAssets() {
		final Texture oldTexture = this.texture;
		this.texture = null;
		if (oldTexture != null) oldTexture.release();
	}
	
	protected final void write(final ByteOutputStream out, final Array strings) throws IOException {
		out.writeByte((byte)1);
		out.writeInt(this.type.ordinal());
		// The name is stored as an index into the shared string table and resolved through
		// Model.readString on read.
		out.writeInt(strings.indexOf(this.textureName));
		out.writeFloat(this.uTile); out.writeFloat(this.vTile);
		out.writeFloat(this.uOffset); out.writeFloat(this.vOffset);
	}
}

package com.ixledex.material;

import com.ixledex.material.Map.MapType;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * @see {@link Map}
 * @see {@link ISurface#getMapList()}
 */
public final class MapList implements Cloneable, Iterable<Map> {
	
	/**
	 * A list of all maps sorted by {@link MapType#ordinal()}.
	 */
	private final Map maps[] = new Map[Map.MapType.size()];
	/**
	 * Number of non-null slots; removeAt, put and set keep it in step with the array.
	 */
	private int count = 0;
	
	
	/**
	 * Count drops only when the slot was occupied, so removing an absent type returns null and
	 * changes nothing.
	 */
	private final Map removeAt(final int index) {
		final Map map = this.maps[index];
		
		if (map != null) {
			this.maps[index] = null;
			this.count--;
		}
		
		return map;
	}
	
	/**
	 * Remove all maps and release their textures
	 */
	public final void clear() {
		// Removed maps release their textures here; remove alone leaves those references held.
		for (final MapType type : MapType.valuesCached()) {
			final Map map = this.remove(type);
			if (map != null) map.unreferenceAssets();
		}
	}
	
	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null || this.getClass() != obj.getClass()) return false;
		final MapList mapList = (MapList) obj;
		return this.count == mapList.count && Arrays.equals(this.maps, mapList.maps);
	}
	
	/**
	 * Get a texture map by type
	 * @param type The texture type
	 * @return The texture map
	 */
	public final Map get(final MapType type) { return this.maps[type.ordinal()]; }
	
	/**
	 * Check if map is present and contains a texture that is not <code>null</code>
	 *
	 * @param type The texture type
	 * @return Flag to indicate the state
	 */
	public final boolean hasActiveMap(final MapType type) {
		final Map map = this.get(type);
		return map != null && map.getTextureID() != null;
	}
	
	/**
	 * @return <code>true</code> if the list is empty. Otherwise <code>false</code>
	 */
	public final boolean isEmpty() { return this.count == 0; }
	@Override
	public final Iterator iterator() { return new MapIterator(); }
	
	/**
	 * Add a map by type
	 *
	 * @param map The map
	 */
	public final void put(final Map map) {
		final int index = map.type.ordinal();
		
		// Emptying the slot first keeps count right on replacement: removeAt subtracts one, the
		// add below restores it.
		final Map oldMap = this.removeAt(index);
		this.maps[index] = map;
		this.count++;
		
		if (oldMap != null) oldMap.unreferenceAssets();
	}
	
	/**
	 * Remove a map by type
	 *
	 * @param type the texture type
	 * @return The map
	 */
	public final Map remove(final MapType type) { return this.removeAt(type.ordinal()); }
	
	/**
	 * Copy all maps from other map list
	 *
	 * @param other The other map list
	 */
	public final void set(final MapList other) {
		for (int index = 0; index < this.maps.length; index++) {
			final Map mapOther = other.maps[index];
			// Each slot gets a clone holding its own texture reference; the map previously here
			// then releases its texture.
			final Map map = this.removeAt(index);
			
			if (mapOther != null) {
				this.maps[index] = mapOther.clone();
				this.count++;
			}
			
			if (map != null) map.unreferenceAssets();
		}
	}
	
	public final int size() { return this.count; }
	/**
	 * Unlike clear, maps stay in the list and keep their texture names for reloading.
	 */
	public final void unreferenceAssets() {
		for (int i = 0; i < this.maps.length; i++) {
			final Map map = this.maps[i];
			if (map != null) map.unreferenceAssets();
		}
	}
	
	final class MapIterator implements Iterator {
		private MapList list = MapList.this;
		private int index=-1, nextIndex=-1;
		
		
		/**
		 * Searches only while nextIndex is -1, so repeated hasNext calls do not skip slots; it
		 * stays -1 once the array is exhausted.
		 */
		private final void advance() {
			if (this.nextIndex == -1) {
				for (int i = this.index + 1; i < this.list.maps.length; i++) {
					if (this.list.maps[i] != null) {
						this.nextIndex = i;
						break;
					}
				}
			}
		}
		
		private final boolean isValidIndex(final int index) {
			return index >= 0 && index < this.list.maps.length;
		}
		
		@Override public final boolean hasNext() {
			this.advance();
			return this.nextIndex != -1;
		}
		
		@Override public final Object next() {
			this.advance();
			this.index = this.nextIndex;
			this.nextIndex = -1;
			if (this.isValidIndex(this.index)) return this.list.maps[this.index];
			throw new NoSuchElementException();
		}
		
		@Override public final void remove() {
			if (!this.isValidIndex(this.index)) throw new NoSuchElementException();
			this.list.removeAt(this.index);
		}
	}
}

/*
 * Keeps assets in a map keyed by caller-chosen objects, where the constructor flags choose a plain
 * HashMap, a ConcurrentHashMap, or a SoftHashMap wrapping either. Subclasses add typed lookups;
 * callers add once per key, then look up, iterate or remove by key or by asset identity.
 */
package com.ixledex.model.asset;

import com.ixledex.util.SoftHashMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AssetLibrary implements Iterable {
    protected final Map entries;

    public AssetLibrary(boolean concurrent) {
        this(concurrent, false);
    }

    /**
     * The public constructor always passes soft as false, so only subclasses reach the
     * soft-reference variants.
     */
    protected AssetLibrary(boolean concurrent, boolean soft) {
        final Map map;

        if (concurrent && soft)
            map = new SoftHashMap(new ConcurrentHashMap());
        else if (concurrent)
            map = new ConcurrentHashMap();
        else if (soft)
            map = new com.ixledex.util.SoftHashMap();
        else
            map = new HashMap();
        entries = map;
    }

    /**
     * A duplicate key throws IllegalArgumentException instead of replacing; the lock on the
     * library makes the check and the put one step for concurrent add calls.
     */
    public void add(Object key, Object asset) {
        synchronized (this) {
            if (contains(key))
                throw new IllegalArgumentException();
            entries.put(key, asset);
        }
    }

    //@formatter:off
    public final Iterable assets() {return entries.values();}
    public void clear() {entries.clear();}
    public final boolean contains(Object key) {return entries.containsKey(key);}
    public final Object get(Object key) {return entries.get(key);}
    //@formatter:on

    public final Object getKey(Object asset) {
        // Scans every entry comparing by identity, not equals, and returns the first matching key
        // or null; cost grows with the library size.
        for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
            if (entry.getValue() == asset)
                return entry.getKey();
        }
        return null;
    }

    /**
     * Iteration yields Map.Entry objects rather than assets; assets() gives the values alone.
     */
    @Override
    public final Iterator iterator() {
        return entries.entrySet().iterator();
    }

    //@formatter:off
    public final Object remove(Object key) {return entries.remove(key);}
    public final int size() {return entries.size();}
    //@formatter:on

    public final Object removeValue(Object asset) {
        // Removes through the entry iterator, so only the first identical asset is dropped; null
        // means no entry held it.
        for (Iterator iterator = iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();

            if (entry.getValue() == asset) {
                iterator.remove();
                return entry.getKey();
            }
        }
        return null;
    }
}

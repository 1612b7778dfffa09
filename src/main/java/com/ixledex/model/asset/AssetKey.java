/*
 * Wraps an asset name as a map and sort key: equals, hashCode and ordering all delegate to the
 * name, so keys with equal names are interchangeable. The untyped compareTo casts its argument, so
 * comparing with a non-key throws ClassCastException.
 */
package com.ixledex.model.asset;

public final class AssetKey implements Comparable {
    public final String name;

    public AssetKey(String value) {
        name = value;
    }

    public final int compareTo(AssetKey key) {
        return name.compareTo(key.name);
    }

    @Override
    public final int compareTo(Object o) {
        return compareTo((AssetKey) o);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AssetKey key = (AssetKey) o;
        return name.equals(key.name);
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public final String toString() {
        return "key:" + name;
    }
}

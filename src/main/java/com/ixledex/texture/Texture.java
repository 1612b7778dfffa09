/*
 * Named, reference-counted handle to a TextureID that may or may not be loaded. Identity, ordering
 * and hashing depend only on the name. use and release change an atomic counter that can be shared
 * across threads, and set replaces the volatile TextureID that isLoaded and get read.
 */
package com.ixledex.texture;

import com.ixledex.io.log.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Raw Comparable, so compareTo(Object) casts, and comparing with a non-Texture throws
 * ClassCastException.
 */
public final class Texture implements Comparable {

    private final AtomicInteger refCount;
    private volatile TextureID textureId;

    public final String name;

    public Texture(TextureID textureId) {
        // Takes the name from the TextureID, so textureId must be non-null or getName throws
        // NullPointerException.
        this(textureId.getName());
        set(textureId);
    }

    /**
     * Leaves textureId null, so isLoaded is false until set is called.
     */
    protected Texture(String name) {
        this.name = name;
        refCount = new AtomicInteger();
    }

    public final int compareTo(Texture texture) {
        return name.compareTo(texture.name);
    }

    @Override
    public final int compareTo(Object obj) {
        return compareTo((Texture) obj);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        // The exact class must match. Equality and hashCode use only the name, so two instances
        // with the same name are equal whatever TextureID they hold.
        if (obj == null || getClass() != obj.getClass()) return false;
        Texture texture = (Texture) obj;
        return name.equals(texture.name);
    }

    public final TextureID get() {
        return textureId;
    }

    public final int getRefCount() {
        return refCount.get();
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    public final boolean isLoaded() {
        return this.textureId != null;
    }

    /**
     * Calls {@link AtomicInteger#decrementAndGet()} for reference counter.
     *
     * @return reference counter {@link AtomicInteger#decrementAndGet()}
     */
    public final int release() {
        int refs = refCount.decrementAndGet();
        // Releasing more times than use was called drops the count below zero. This is logged but
        // not clamped, so one release from 0 returns -1.
        if (refs < 0) Log.println(name + " with negative refCount: " + refs);
        return refs;
    }

    public final void set(TextureID textureId) {
        this.textureId = textureId;
    }

    @Override
    public final String toString() {
        return name;
    }

    /**
     * Calls {@link AtomicInteger#incrementAndGet()} for reference counter.
     *
     * @return reference counter {@link AtomicInteger#incrementAndGet()}
     */
    public final int use() {
        return refCount.incrementAndGet();
    }
}

/*
 * Holds a mutable group of texture sampling and storage settings as plain fields, each with a
 * getter and a setter that returns this so calls can chain, e.g. new
 * TextureParam().setMipmap(true).setLodBias(-0.5f). The no-argument constructor fills in defaults
 * through the full constructor. set overwrites every field from another instance, and clone builds
 * a new instance from the same values. No method checks its arguments, so any int or float is
 * stored as given.
 */
package com.ixledex.texture;

/**
 * The texture parameters class.
 *
 */
public final class TextureParam implements Cloneable {

    private boolean mipmap;
    private float anisotropicDegree;
    private int minFilter, magFilter;
    private int wrapS, wrapT, wrapR;
    private int target;
    private int numChannelBits;
    private int alphaTestThreshold, compression, compressionSwizzling;
    private float lodBias;

    /**
     * Delegates to the full constructor so the defaults live in one place: mipmaps off,
     * anisotropic degree 1.0, compression and swizzling 0, and a LOD bias of 0.0.
     */
    public TextureParam() {
        // GL_NEAREST, GL_LINEAR, GL_REPEAT x3, GL_TEXTURE_2D
        this(false, 1.0f, 9728, 9729, 10497, 10497,
                10497, 3553, -1, 5, 0, 0, 0.0f);
    }

    /**
     * Stores each argument unchecked in the field of the same name. Argument order matters because
     * most parameters are ints, and swapping two of them would still compile.
     */
    public TextureParam(boolean mipmap, float anisotropicDegree, int minFilter, int magFilter, 
            int wrapS, int wrapT, int wrapR, int target, int numChannelBits, int alphaTestThreshold,
            int compression, int compressionSwizzling, float lodBias) {
        this.mipmap = mipmap;
        this.anisotropicDegree = anisotropicDegree;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.wrapS = wrapS;
        this.wrapT = wrapT;
        this.wrapR = wrapR;
        this.target = target;
        this.numChannelBits = numChannelBits;
        this.alphaTestThreshold = alphaTestThreshold;
        this.compression = compression;
        this.compressionSwizzling = compressionSwizzling;
        this.lodBias = lodBias;
    }

    /**
     * Returns a fresh instance built from all thirteen field values instead of calling
     * super.clone, so no CloneNotSupportedException handling is needed. Every field is a
     * primitive, so the copy shares no state with the original.
     */
    @Override
    public final TextureParam clone() {
        return new TextureParam(mipmap, anisotropicDegree, minFilter, magFilter, wrapS, wrapT, wrapR, target, 
                numChannelBits, alphaTestThreshold, compression, compressionSwizzling, lodBias);
    }

    public final int getAlphaTestThreshold() {
        return alphaTestThreshold;
    }

    public final float getAnisotropicDegree() {
        return anisotropicDegree;
    }

    public final int getCompression() {
        return compression;
    }

    public final int getCompressionSwizzling() {
        return compressionSwizzling;
    }

    public final float getLodBias() {
        return lodBias;
    }

    public final int getMagFilter() {
        return magFilter;
    }

    public final int getMinFilter() {
        return minFilter;
    }

    public final int getNumChannelBits() {
        return numChannelBits;
    }

    public final int getTarget() {
        return target;
    }

    public final int getWrapR() {
        return wrapR;
    }

    public final int getWrapS() {
        return wrapS;
    }

    public final int getWrapT() {
        return wrapT;
    }

    public final boolean isMipmap() {
        return mipmap;
    }

    /**
     * Copies every field of value into this instance and returns this for chaining. A null value
     * throws NullPointerException on the first field read, before any field has changed.
     */
    public final TextureParam set(TextureParam value) {
        mipmap = value.mipmap;
        anisotropicDegree = value.anisotropicDegree;
        minFilter = value.minFilter;
        magFilter = value.magFilter;
        wrapS = value.wrapS;
        wrapT = value.wrapT;
        wrapR = value.wrapR;
        target = value.target;
        numChannelBits = value.numChannelBits;
        alphaTestThreshold = value.alphaTestThreshold;
        compression = value.compression;
        compressionSwizzling = value.compressionSwizzling;
        lodBias = value.lodBias;

        return this;
    }

    /**
     * Like every setter here, stores the value unchecked and returns this so several settings can
     * be chained on one instance.
     */
    public final TextureParam setAlphaTestThreshold(int value) {
        this.alphaTestThreshold = value;
        return this;
    }

    public final TextureParam setAnisotropicDegree(float value) {
        this.anisotropicDegree = value;
        return this;
    }

    public final TextureParam setCompression(int value) {
        this.compression = value;
        return this;
    }

    public final TextureParam setCompressionSwizzling(int value) {
        this.compressionSwizzling = value;
        return this;
    }

    public final TextureParam setLodBias(float value) {
        this.lodBias = value;
        return this;
    }

    public final TextureParam setMagFilter(int value) {
        this.magFilter = value;
        return this;
    }

    public final TextureParam setMinFilter(int value) {
        this.minFilter = value;
        return this;
    }

    public final TextureParam setMipmap(boolean value) {
        this.mipmap = value;
        return this;
    }

    public final TextureParam setNumChannelBits(int value) {
        this.numChannelBits = value;
        return this;
    }

    public final TextureParam setTarget(int value) {
        this.target = value;
        return this;
    }

    public final TextureParam setWrapR(int value) {
        this.wrapR = value;
        return this;
    }

    public final TextureParam setWrapS(int value) {
        this.wrapS = value;
        return this;
    }

    public final TextureParam setWrapT(int value) {
        this.wrapT = value;
        return this;
    }

}

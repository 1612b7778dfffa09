/*
 * Describes one GL texture object: its GL id and bind target, dimensions, format, byte size and
 * channel modes, with bind and unbind wrapping glBindTexture. set changes the name, width and
 * height, and only setFormatAndSize changes the format and size. Ordering and toString use the
 * name alone, while equals compares the descriptive fields.
 */
package com.ixledex.texture;

import com.ixledex.opengl.IGL;

import java.util.Objects;

/**
 * Raw Comparable, so compareTo(Object) casts its argument to TextureID.
 */
public final class TextureID implements Comparable {

    public final int id;
    public final int target;
    private final RgbMode rgbMode;
    private final AlphaMode alphaMode;

    private String name;
    /**
     * format and sizeInBytes stay 0 until setFormatAndSize is called, because the constructor does
     * not take them.
     */
    private int width, height, depth, format;
    private int sizeInBytes;

    public TextureID(String name, int id, int target, int width, int height, int depth, RgbMode rgbMode, AlphaMode alphaMode) {
        this.name = name;
        this.id = id;
        this.target = target;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.rgbMode = rgbMode;
        this.alphaMode = alphaMode;
    }

    final public void bind(IGL gl) {
        gl.glBindTexture(target, id);
    }

    final public int compareTo(TextureID t) {
        // Needs non-null names on both sides, while equals accepts null names through
        // Objects.equals.
        return name.compareTo(t.name);
    }

    @Override
    final public int compareTo(Object obj) {
        return compareTo((TextureID) obj);
    }

    @Override
    final public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        TextureID ti = (TextureID) obj;
        // sizeInBytes is not compared, so two descriptors that differ only in size are equal.
        return Objects.equals(name, ti.name) &&
               id == ti.id &&
               target == ti.target &&
               format == ti.format &&
               width == ti.width &&
               height == ti.height &&
               depth == ti.depth &&
               rgbMode == ti.rgbMode &&
               alphaMode == ti.alphaMode;
    }

    final public AlphaMode getAlphaChannelMode() {
        return alphaMode;
    }

    final public int getDepth() {
        return depth;
    }

    final public int getFormat() {
        return format;
    }

    final public int getHeight() {
        return height;
    }

    final public String getName() {
        return name;
    }

    final public RgbMode getRgbChannelMode() {
        return rgbMode;
    }

    final public int getSizeInBytes() {
        return sizeInBytes;
    }

    final public int getWidth() {
        return width;
    }

    final public boolean hasAlphaChannel() {
        // Any mode other than No counts as having alpha, including Additive and AdditiveMax.
        return alphaMode != AlphaMode.No;
    }

    final public boolean hasRgbChannel() {
        return rgbMode != RgbMode.No;
    }

    final public boolean isAlphaBlendChannel() {
        return alphaMode == AlphaMode.AlphaBlend;
    }

    final public boolean isAlphaTestChannel() {
        return alphaMode == AlphaMode.AlphaTest;
    }

    final public boolean isGreyScale() {
        // True for No as well as for BlackWhite and Grey; only Rgb is not greyscale.
        return rgbMode != RgbMode.Rgb;
    }

    final public void set(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /**
     * Protected on a final class, so only code in the same package can call it.
     */
    protected final void setFormatAndSize(int format, int sizeInBytes) {
        this.format = format;
        this.sizeInBytes = sizeInBytes;
    }

    @Override
    final public String toString() {
        return name;
    }

    final public void unbind(IGL gl) {
        // Binding 0 to the same target makes the default texture current again.
        gl.glBindTexture(target, 0);
    }

    public enum RgbMode {
        No, BlackWhite, Grey, Rgb
    }

    public enum AlphaMode {
        No, AlphaTest, AlphaBlend, Additive, AdditiveMax;

        public boolean isBlend() {
            // No and AlphaTest return false, and the three blending modes return true.
            return this == AlphaBlend || this == Additive || this == AdditiveMax;
        }
    }
}

/*
 * Precision levels whose toString gives the stored text, which is empty for NOP.
 */
package com.ixledex.shader;

public enum ShaderPrecision {
    HIGHP("HIGHP"),
    MEDIUMP("MEDIUMP"),
    LOWP("LOWP"),
    NOP("");

    private final String glsl;

    /**
     * Returns the higher precision, the one with the lower ordinal, e.g. MEDIUMP for MEDIUMP and
     * LOWP.
     */
    public static final ShaderPrecision max(ShaderPrecision a, ShaderPrecision b) {
        return a.ordinal() >= b.ordinal() ? b : a;
    }

    @Override
    public final String toString() {
        return this.glsl;
    }

    ShaderPrecision(String value) {
        this.glsl = value;
    }
}

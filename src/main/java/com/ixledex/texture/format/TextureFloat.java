package com.ixledex.texture.format;

import com.ixledex.texture.ITexture;

/**
 * Textures whose channels are floats (high dynamic range). The texture writer keeps the alpha of such
 * textures; no reader of this build produces one.
 */
public abstract class TextureFloat implements ITexture
{
}

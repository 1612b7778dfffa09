package com.ixledex.texture;

/**
 * How a shader rebuilds a normal from a normal map: as stored, from luminance and alpha (ATI2
 * loaded as 3DC or LATC2) or from red and green (ATI2 loaded as RGTC2).
 */
public enum TextureUncompress
{
	normal, normalAl, normalGr
}

/*
 * Serializes texture sampling settings to tag form and rebuilds them from parsed tags.
 * writeTextureParam emits one tag per setting, each with its value in the value attribute, and in
 * non-verbose mode skips settings equal to a freshly constructed TextureParam. The reading side
 * runs through ITagParser: getTag maps a tag name to TextureTag, parseTag sets the matching field
 * on the one TextureParam this instance owns, and get returns it. Because parsing starts from a
 * default TextureParam, settings the writer left out come back as their defaults.
 */
package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.serialize.api.Serializer.Attrib;
import com.ixledex.texture.TextureParam;

import java.io.IOException;

/** Reads and writes TextureParam values
 */
public final class TextureParamRW implements ITagParser<TextureParamRW.TextureTag> {

    /**
     * getTag resolves names with valueOf, so each constant's name is the exact, case-sensitive tag
     * name the reader accepts.
     */
    enum TextureTag {
        mipmap, anisotropicDegree, minFilter, magFilter, wrapS, wrapT, wrapR, target, numChannelBits, alphaTestThreshold, compression, swizzling, lodBias
        ;

        /**
         * Returns null instead of throwing, because valueOf throws on both unknown and null names;
         * e.g. "mipmap" yields mipmap but "Mipmap" yields null.
         */
        public static TextureTag find(String name){
            TextureTag rv = null;
            try {
                rv = TextureTag.valueOf(name);
            } catch(Throwable t){}
            return rv;
        }
    }

    /* Texture Entry */
    public static final void writeTextureParam(ITagWriter out, TextureParam texData, boolean verbose, boolean skipTarget) throws IOException {
        // A fresh default instance on each call is the comparison baseline, so non-verbose output
        // lists only settings that differ from what the constructor sets.
        final TextureParam def = new TextureParam();
        if( verbose || texData.isMipmap()!=def.isMipmap() ) {
            out.writeTag(TextureTag.mipmap);
            out.writeTagAttribute(Attrib.value, ParserUtils.writeBool( texData.isMipmap() ) );
            out.endTag();
        }
        if( verbose || texData.getAnisotropicDegree()!=def.getAnisotropicDegree() ) {
            out.writeTag(TextureTag.anisotropicDegree);
            out.writeTagAttribute(Attrib.value, ParserUtils.writeFloat( texData.getAnisotropicDegree() ) );
            out.endTag();
        }
        if( verbose || texData.getMinFilter()!=def.getMinFilter() ) {
            out.writeTag(TextureTag.minFilter);
            // Filter, wrap, target, compression and swizzling values are written in hex and read
            // back with parseHexInt, while channel bits and alpha threshold use plain decimal, so
            // each write encoding must stay paired with its parse call below.
            out.writeTagAttribute(Attrib.value, ParserUtils.writeHexInt( texData.getMinFilter() ) );
            out.endTag();
        }
        if( verbose || texData.getMagFilter()!=def.getMagFilter() ) {
            out.writeTag(TextureTag.magFilter);
            out.writeTagAttribute(Attrib.value, ParserUtils.writeHexInt( texData.getMagFilter() ) );
            out.endTag();
        }
        if( verbose || texData.getWrapS()!=def.getWrapS() ) {
            out.writeTag(TextureTag.wrapS);
            out.writeTagAttribute(Attrib.value, ParserUtils.writeHexInt( texData.getWrapS() ) );
            out.endTag();
        }
        if( verbose || texData.getWrapT()!=def.getWrapT() ) {
            out.writeTag(TextureTag.wrapT);
            out.writeTagAttribute(Attrib.value, ParserUtils.writeHexInt( texData.getWrapT() ) );
            out.endTag();
        }
        if( verbose || texData.getWrapR()!=def.getWrapR() ) {
            out.writeTag(TextureTag.wrapR);
            out.writeTagAttribute(Attrib.value, ParserUtils.writeHexInt( texData.getWrapR() ) );
            out.endTag();
        }
        // skipTarget suppresses the target tag even in verbose mode, so a reader then keeps the
        // default target.
        if( !skipTarget && (verbose || texData.getTarget()!=def.getTarget()) ) {
            out.writeTag(TextureTag.target);
            out.writeTagAttribute(Attrib.value, ParserUtils.writeHexInt( texData.getTarget() ) );
            out.endTag();
        }
        if( verbose || texData.getNumChannelBits()!=def.getNumChannelBits() ) {
            out.writeTag(TextureTag.numChannelBits);
            out.writeTagAttribute(Attrib.value, ParserUtils.writeInt( texData.getNumChannelBits() ) );
            out.endTag();
        }
        if( verbose || texData.getAlphaTestThreshold()!=def.getAlphaTestThreshold() ) {
            out.writeTag(TextureTag.alphaTestThreshold);
            out.writeTagAttribute(Attrib.value, ParserUtils.writeInt( texData.getAlphaTestThreshold() ) );
            out.endTag();
        }
        if( verbose || texData.getCompression()!=def.getCompression() ) {
            out.writeTag(TextureTag.compression);
            out.writeTagAttribute(Attrib.value, ParserUtils.writeHexInt( texData.getCompression() ) );
            out.endTag();
            // Swizzling sits inside the compression branch, so it is written only when the
            // compression tag is; in non-verbose mode a default compression with non-default
            // swizzling writes neither tag.
            if( verbose || texData.getCompressionSwizzling()!=def.getCompressionSwizzling() ) {
                out.writeTag(TextureTag.swizzling);
                out.writeTagAttribute(Attrib.value, ParserUtils.writeHexInt( texData.getCompressionSwizzling() ) );
                out.endTag();
            }
        }
        if( verbose || texData.getLodBias()!=def.getLodBias() ) {
            out.writeTag(TextureTag.lodBias);
            out.writeTagAttribute(Attrib.value, ParserUtils.writeFloat( texData.getLodBias() ) );
            out.endTag();
        }
    }

    /**
     * Filled in place by parseTag; get hands out this same object, so any later parseTag call
     * still changes what a caller already holds.
     */
    private final TextureParam texture = new TextureParam();

    /**
     * Returns the generated texture
     * @return TextureParam
     */
    public final TextureParam get() { return texture; }

    @Override
    public final Class[] getAttributeClasses() {
        return new Class[] { Attrib.class };
    }

    @Override
    public final TextureTag getTag(String name) {
        return TextureTag.find(name);
    }

    @Override
    public final void parseTag(TextureTag tag, ITagParser.TagAttributes attrib) {
        final TextureParam m = texture;
        // Each tag sets exactly one field from its value attribute, so tag order does not matter
        // and a repeated tag overwrites the earlier value.
        switch(tag) {
            case mipmap: {
              m.setMipmap( ParserUtils.parseBool( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case anisotropicDegree: {
                m.setAnisotropicDegree( ParserUtils.parseFloat( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case minFilter: {
                m.setMinFilter( ParserUtils.parseHexInt( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case magFilter: {
                m.setMagFilter( ParserUtils.parseHexInt( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case wrapS: {
                m.setWrapS( ParserUtils.parseHexInt( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case wrapT: {
                m.setWrapT( ParserUtils.parseHexInt( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case wrapR: {
                m.setWrapR( ParserUtils.parseHexInt( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case target: {
                m.setTarget( ParserUtils.parseHexInt( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case numChannelBits: {
                m.setNumChannelBits( ParserUtils.parseInt( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case alphaTestThreshold: {
                m.setAlphaTestThreshold( ParserUtils.parseInt( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case compression: {
                m.setCompression( ParserUtils.parseHexInt( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case swizzling: {
                m.setCompressionSwizzling( ParserUtils.parseHexInt( attrib.getAttribValue(Attrib.value) ) );
            } break;
            case lodBias: {
                m.setLodBias( ParserUtils.parseFloat( attrib.getAttribValue(Attrib.value) ) );
            } break;
        }
    }

    /**
     * Texture settings are carried entirely in attributes, so end tags, nested content and end of
     * input need no handling.
     */
    @Override
    public final void parseTagEnd(TextureTag tag, ITagParser.TagAttributes attrib) {
        // Nothing to do
    }

    @Override
    public final void parseTagContains(TextureTag tag, ITagParser.TagContains contains) {
        // Nothing to do
    }

    @Override
    public final void parseEnd() {
        // Nothing to do
    }
}

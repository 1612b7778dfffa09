/*
 * Writer settings for models that add texture-writer options encoded as a command-line-style
 * string, an optional optimizer, motion output and listeners told of stream access. The optimizer
 * runs in two passes around texture handling. preProcessBeforeTexture only strips maps not loaded,
 * using a separate optimizer, and preProcessAfterTexture runs the configured optimizer with that
 * step disabled. setTextureWriterOptions or setTextureWriterIgnore fill textureWriterOptions from
 * the ARG_ constants.
 */
package com.ixledex.model.writer;

import com.ixledex.io.IStreamAccessListener;
import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.math.Size;
import com.ixledex.model.Model;
import com.ixledex.model.util.Optimizer;
import com.ixledex.util.Array;

public class ModelWriterSettings extends WriterSettings {
    
    /**
     * Argument prefixes: those ending in "=" take a value appended directly, and the rest are bare
     * switches.
     */
    public static final String ARG_FORMAT         = "-format=";
    public static final String ARG_DEFAULT_COMPRESSION  = "-defaultCompression";
    public static final String ARG_OPENGLES_COMPRESION   = "-openglEsCompression";
    public static final String ARG_SIZE_POW_TWO   = "-maxPowTwo";
    public static final String ARG_MAX_SIZE       = "-maxSize=";
    public static final String ARG_REMOVE_ALPHA   = "-removeAlpha=";
    public static final String ARG_MERGE_DIFFUSE_ALPHA = "-mergeDiffuseAlpha=";
    public static final String ARG_FILTERS        = "-filters=";
    public static final String ARG_IGNORE_WRITE   = "-ignoreWrite";
    public static final String ARG_PREPEND_PATH   = "-prependPath=";
    public static final String ARG_RENAME_FILE    = "-rename";
    
    public boolean                  compressed                  = true;
    public Optimizer                optimizer                   = null;
    public String                   textureWriterOptions        = null;
    public final Array texturesOut = new Array();
    public Stream                   motionsDir                  = null;
    public final Array              motionsOut                  = new Array();
    
    private final Array streamListeners                 = new Array(0);

    public final void addStreamListener (final IStreamAccessListener listener) {
        streamListeners.add (listener);
    }
    
    @Override
    public final ModelWriterSettings clone () {
        final ModelWriterSettings result = new ModelWriterSettings();
        result.stream = (stream == null) ? null : stream.clone();
        result.compressed = compressed;
        result.lzmaCompression = lzmaCompression;
        result.key = key;
        result.streamListeners.set (streamListeners);
        result.optimizer = (optimizer == null) ? null : optimizer.clone();
        result.textureWriterOptions = textureWriterOptions;
        result.motionsDir = (motionsDir == null) ? null : motionsDir.clone();
        return result;
    }

    /**
     * Calls each listener with the stream, in the order the listeners were added.
     */
    public final void fireStreamAccess_ (final Stream stream) {
        for (final IStreamAccessListener listener : (Iterable<IStreamAccessListener>) streamListeners) {
            listener.onStreamAccess (stream);
        }
    }
    
    /**
     * The removeMapNotLoaded step is switched off for this pass and restored afterward, so the
     * flag keeps the value that preProcessBeforeTexture checks.
     */
    public final void preProcessAfterTexture (final Model model) {
        if (null != optimizer) {
            final boolean removeMapNotLoaded = optimizer.isRemoveMapNotLoaded();
            optimizer.setRemoveMapNotLoaded (false);
            optimizer.optimize (model);
            optimizer.setRemoveMapNotLoaded (removeMapNotLoaded);
        }
    }
    
    public final void preProcessBeforeTexture (final Model model) {
        // Runs only when removal is requested, and uses a fresh optimizer with removeMapNotLoaded
        // enabled rather than the configured one.
        if ((null != optimizer) && optimizer.isRemoveMapNotLoaded()) {
            final Optimizer rmnlOptimizer = new Optimizer();
            rmnlOptimizer.setRemoveMapNotLoaded (true);
            rmnlOptimizer.optimize (model);
        }
    }
    
    public void setTextureWriterIgnore () {
        // Replaces any options built earlier with the single ignore switch, without the leading
        // space that the builder adds.
        textureWriterOptions = ARG_IGNORE_WRITE;
    }
    
    public final void setTextureWriterOptions (final String formatExt,
                                                      final boolean defaultCompression, final boolean openglEsCompression, final boolean maxSizePowTwo, final Size maxSize,
                                                      final boolean removeAlpha,
                                                      final boolean mergeDiffuseAlpha,
                                                      final Map.MapType[] filterTypes,
                                                      final String relPathPrefix,
                                                      final boolean renameInfluencedTextures) {
        // Each option is appended with a leading space, so the result starts with a space; with
        // format "png", maxSize 512 x 256 and everything else off or null, the result is "
        // -format=png -maxSize=512x256 -removeAlpha=off -mergeDiffuseAlpha=off".
        String result = "";
        
        if (null != formatExt) {
            result += " " + ModelWriterSettings.ARG_FORMAT + formatExt;
        }
        
        if (defaultCompression) {
            result += " " + ModelWriterSettings.ARG_DEFAULT_COMPRESSION;
        }
        
        if (openglEsCompression) {
            result += " " + ModelWriterSettings.ARG_OPENGLES_COMPRESION;
        }
        
        if (maxSizePowTwo) {
            result += " " + ModelWriterSettings.ARG_SIZE_POW_TWO;
        }
        
        if (null != maxSize) {
            result += " " + ModelWriterSettings.ARG_MAX_SIZE + maxSize.width + "x" + maxSize.height;
        }
        
        // These two options are always written, as on or off, whatever the other arguments are.
        result += " " + ModelWriterSettings.ARG_REMOVE_ALPHA + (removeAlpha ? "on" : "off");
        result += " " + ModelWriterSettings.ARG_MERGE_DIFFUSE_ALPHA + (mergeDiffuseAlpha ? "on" : "off");
        
        if ((null != filterTypes) && (0 < filterTypes.length)) {
            result += " " + ModelWriterSettings.ARG_FILTERS;
            for (int i = 0; i < filterTypes.length; i++) {
                // Each filter is followed by a bar, so two types A and B give "-filters=A|B|" with
                // a trailing bar; a null or empty array adds nothing.
                result += filterTypes[i] + "|";
            }
        }
        
        if (null != relPathPrefix) {
            result += " " + ModelWriterSettings.ARG_PREPEND_PATH + relPathPrefix;
        }

        if (renameInfluencedTextures) {
            result += " " + ModelWriterSettings.ARG_RENAME_FILE;
        }
        
        textureWriterOptions = result;
    }
}

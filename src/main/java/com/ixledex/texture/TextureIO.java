/*
 * Singleton dispatcher over a set of registered ITextureIO classes. Each query creates fresh
 * instances by reflection and asks them in turn, and the first class in set iteration order that
 * accepts a stream handles the read or write. get builds the instance lazily in the synchronized
 * init, which registers Dds, FallbackTextureIO and AwtIO, plus Tga when that class can be loaded.
 * Classes that fail to instantiate are skipped. readTexture reports a missing reader or a failed
 * read by returning null, while writeTexture throws.
 */
package com.ixledex.texture;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

import app.render.FallbackTextureIO;

import java.io.IOException;
import java.util.HashSet;

public final class TextureIO implements ITextureIO {
    private static volatile TextureIO instance;

    /**
     * HashSet guarantees no order, so when several classes accept the same extension, which one
     * wins is not fixed. Each class needs a no-argument constructor that newInstance can reach.
     */
    private final HashSet<Class> registeredClasses = new HashSet<>();

    private TextureIO() {
    }

    private ITextureIO findReader(Stream stream) {
        for (Class clazz : registeredClasses) {
            ITextureIO textureIO = null;
            try {
                // Any instantiation failure leaves textureIO null, and the loop moves on to the
                // next class.
                textureIO = (ITextureIO) clazz.newInstance();
            } catch (Throwable ignored) {
            }
            if (textureIO != null && textureIO.isReadSupported(stream)) return textureIO;
        }
        return null;
    }

    private ITextureIO findWriter(Stream stream) {
        for (Class clazz : registeredClasses) {
            ITextureIO textureIO = null;
            try {
                textureIO = (ITextureIO) clazz.newInstance();
            } catch (Throwable ignored) {
            }
            if (textureIO != null && textureIO.isWriteSupported(stream)) return textureIO;
        }
        return null;
    }

    private static final synchronized void init() {
        // Rechecked under the lock so that concurrent first calls to get build only one instance.
        if (instance == null) {
            TextureIO textureIO = new TextureIO();
            try {
                textureIO.register(Dds.class);
            } catch (Throwable ignored) {
            }
            try {
                textureIO.register(FallbackTextureIO.class);
            } catch (Throwable ignored) {
            }
            try {
                textureIO.register(AwtIO.class);
            } catch (Throwable ignored) {
            }
            // optional formats, registered only if present
            String[] optional = new String[]{"com.ixledex.texture.Tga"};
            for (String clName : optional) {
                try {
                    Class clazz = Class.forName(clName);
                    // Class.forName throws when the class is absent, and that throwable is
                    // swallowed, so the format is just not registered.
                    if (clazz != null) textureIO.register(clazz);
                } catch (Throwable ignored) {
                }
            }
            // Assigned only after all registrations, so readers of the volatile field see the
            // filled registry.
            instance = textureIO;
        }
    }

    public final static TextureIO get() {
        if (instance == null) init();
        return instance;
    }

    @Override
    public String[] getExtensions(boolean reading) {
        // Extensions are joined without removing duplicates, so one that two classes share appears
        // twice.
        Array extensions = new Array();
        for (Class clazz : registeredClasses) {
            try {
                ITextureIO textureIO = (ITextureIO) clazz.newInstance();
                String[] supportedFormats = textureIO.getExtensions(reading);
                for (String extension : supportedFormats) extensions.add(extension);
            } catch (Throwable ignored) {
            }
        }
        String[] extensionArray = new String[extensions.size()];
        extensions.toArray(extensionArray);
        return extensionArray;
    }

    @Override
    public boolean isReadSupported(Stream stream) {
        for (Class clazz : registeredClasses) {
            ITextureIO textureIO = null;
            try {
                textureIO = (ITextureIO) clazz.newInstance();
            } catch (Throwable ignored) {
            }
            if (textureIO != null && textureIO.isReadSupported(stream)) return true;
        }
        return false;
    }

    @Override
    public boolean isWriteSupported(Stream stream) {
        for (Class clazz : registeredClasses) {
            ITextureIO textureIO = null;
            try {
                textureIO = (ITextureIO) clazz.newInstance();
            } catch (Throwable ignored) {
            }
            if (textureIO != null && textureIO.isWriteSupported(stream)) return true;
        }
        return false;
    }

    @Override
    public ITexture readTexture(Stream stream) {
        try {
            try {
                // Open failures are ignored, and the finally block closes the stream on every
                // path.
                stream.open();
            } catch (Throwable ignored) {
            }
            Stream destStream = stream.getRealStream();
            // Falls back to the original stream when there is no real stream with a path.
            if (destStream == null || destStream.getPath() == null) destStream = stream;
            ITextureIO textureIO = findReader(destStream);
            // If the resolved stream matched no reader, the original stream is matched instead,
            // but the read below still uses destStream.
            if (textureIO == null) textureIO = findReader(stream);
            if (textureIO == null) return null;
            ITexture result = null;
            try {
                result = textureIO.readTexture(destStream);
            } catch (Throwable t) {
                // Read failures are logged and become a null result instead of propagating.
                Log.printStack(t);
            }
            return result;
        } finally {
            stream.close();
        }
    }

    /**
     * Returns false when the class is already registered.
     */
    public final boolean register(Class clazz) {
        return registeredClasses.add(clazz);
    }

    public final boolean unregister(Class clazz) {
        return registeredClasses.remove(clazz);
    }

    @Override
    public void writeTexture(TextureWriterParam writerParam, ITexture tex) throws IOException {
        ITextureIO textureIO = findWriter(writerParam.stream);
        // Unlike reading, a missing writer throws an exception that names the stream.
        if (textureIO == null) throw new IOException("Not supported: " + writerParam.stream);
        textureIO.writeTexture(writerParam, tex);
    }
}

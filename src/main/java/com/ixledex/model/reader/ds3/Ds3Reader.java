/*
 * Reads a binary 3DS file through a little-endian chunk reader. The first chunk header must have
 * type 0x4D4D, and Reader3ds then walks the chunks below it into the model. When the settings mark
 * the model as animated and the swap option is set, the whole model is rotated before the
 * settings' post-processing runs.
 */
package com.ixledex.model.reader.ds3;

import com.ixledex.io.Stream;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import app.render.LittleEndianChunkReader;
import app.render.Reader3ds;

import java.io.IOException;

/** Reads 3Ds Binary files. */
public final class Ds3Reader implements IModelReader {

    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "3ds".equalsIgnoreCase(settings.getFormatExtension());
    }


    @Override
    public final void read(Model model, ModelReaderSettings settings) throws IOException {
        Stream stream = settings.stream;
        LittleEndianChunkReader chunks;

        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());
        chunks = new LittleEndianChunkReader(stream);
        chunks.input.open();
        settings.fireStreamAccess_(stream);

        Reader3ds reader = new Reader3ds(settings);
        try {
            // The chunk reader is attached to Reader3ds only while chunks are read; the finally
            // block closes it whether or not reading succeeds.
            reader.chunks = chunks;
            LittleEndianChunkReader.ChunkState header = chunks.readChunkHeader();
            if (header.type != 0x4D4D) {
                throw new IOException("Wrong header:0x" + Integer.toHexString(header.type));
            }
            reader.readChunks(model, header);
            reader.chunks = null;
        } finally {
            chunks.close();
        }

        if (settings.animated && settings.options.isReader3dsSwapPosition()) {
            Transform trans = new Transform();
            // A rotation of -1.5707964 radians, a negative quarter turn, about the X axis.
            trans.setRotation(new Quat().setAxisAngle(Vec3.axisX, -1.5707964F));
            model.transform(trans);
        }
        settings.postProcess(model);
    }
}

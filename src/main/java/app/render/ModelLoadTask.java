/*
 * Loads one model on a worker. process delegates to readModel, which sets the asset manager's
 * context on ParserUtils, reads through IxleDex with the reader settings fixed at construction,
 * stamps the name and clears the context again. The key is read from asyncModel at read time, not
 * when the task is built.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.threading.Task;

import java.io.IOException;

/**
 * Reads a model with the given settings and names it from asyncModel.key.
 */
public final class ModelLoadTask extends Task {

    private final AssetManager assetManager;

    private final ModelReaderSettings readerSettings;

    private AsyncModel asyncModel;

    public ModelLoadTask(final AsyncModel asyncModel, final AssetManager assetManager, final ModelReaderSettings modelReaderSettings) {
        this.asyncModel = asyncModel;
        this.assetManager = assetManager;
        this.readerSettings = modelReaderSettings;
    }

    private Model readModel() throws IOException {
        // The context is set through a static call, so it must be in place before the read; the
        // finally block resets it to null even when the read throws.
        ParserUtils.setContext(this.assetManager.context);
        try {
            final Model read = IxleDex.get().read(assetManager, readerSettings);
            read.name = this.asyncModel.key;
            return read;
        } finally {
            ParserUtils.setContext(null);
        }
    }

    @Override
    public final Object process() throws IOException {
        return readModel();
    }
}

/*
 * Loads a model on a worker under a name the caller chooses. The reader settings are not passed
 * in: they are looked up in the asset manager's models map by the asyncModel. The read then goes
 * through IxleDex with the parser context set around it, as in ModelLoadTask.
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

public final class NamedModelLoadTask extends Task {

    private final AssetManager assetManager;

    private AsyncModel asyncModel;

    private final String modelName;

    public NamedModelLoadTask(final AsyncModel asyncModel, final AssetManager assetManager, final String modelName) {
        this.asyncModel = asyncModel;
        this.assetManager = assetManager;
        this.modelName = modelName;
    }

    private Model readModel() throws IOException {
        ParserUtils.setContext(this.assetManager.context);
        try {
            // getKey maps the asyncModel back to the settings it is stored under; the cast throws
            // ClassCastException if that key is not a ModelReaderSettings.
            final ModelReaderSettings modelReaderSettings = (ModelReaderSettings) this.assetManager.models.getKey(this.asyncModel);
            final Model read = IxleDex.get().read(assetManager, modelReaderSettings);
            read.name = this.modelName;
            return read;
        } finally {
            // Cleared in finally, so a failed read does not leave the context set for the next
            // ParserUtils user.
            ParserUtils.setContext(null);
        }
    }

    @Override
    public final Object process() throws IOException {
        return readModel();
    }
}

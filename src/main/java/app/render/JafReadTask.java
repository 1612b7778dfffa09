/*
 * Runs a JafReader over the stored ReaderSettings when the task is processed and returns whatever
 * it reads; an IOException goes to the caller.
 */
package app.render;

import com.ixledex.io.ReaderSettings;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.threading.Task;

import java.io.IOException;

public final class JafReadTask extends Task {

    private final ReaderSettings settings;

    public JafReadTask(final ReaderSettings settings) {
        this.settings = settings;
    }

    @Override
    public final Object process() throws IOException {
        return new JafReader().read(settings);
    }
}

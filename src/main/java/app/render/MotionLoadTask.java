/*
 * Loads a motion in the background: process takes the ReaderSettings stored as the motion's key in
 * manager.motions and reads them with a new JafReader, letting any IOException propagate.
 */
package app.render;

import com.ixledex.io.ReaderSettings;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.threading.Task;

import java.io.IOException;

public final class MotionLoadTask extends Task {
	private AsyncMotion motion;
	private final AssetManager manager;

	public MotionLoadTask(AsyncMotion motion, AssetManager manager) {
		this.motion = motion;
		this.manager = manager;
	}

	@Override
	public final Object process() throws IOException {
		ReaderSettings settings = (ReaderSettings) manager.motions.getKey(motion);
		return new JafReader().read(settings);
	}
}

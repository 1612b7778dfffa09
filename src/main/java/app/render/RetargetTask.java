/*
 * Wraps one frame of retargeting as a task, so each frame can be processed on its own.
 */
package app.render;

import com.ixledex.threading.Task;

public final class RetargetTask extends Task {

    private final float[] frameTimes;

    private final int frameIndex;

    private final int frameOffset;

    private Retargeter retargeter;

    public RetargetTask(final Retargeter retargeter, final float[] frameTimes, final int frameIndex, final int frameOffset) {
        this.retargeter = retargeter;
        this.frameTimes = frameTimes;
        this.frameIndex = frameIndex;
        this.frameOffset = frameOffset;
    }

    @Override
    public final Object process() {
        // Example: frameIndex 12 with frameOffset 10 samples the source at frameTimes[12] and
        // writes output key 2.
        this.retargeter.retargetFrame(this.frameIndex - this.frameOffset, this.frameTimes[this.frameIndex]);
        return Boolean.TRUE;
    }
}

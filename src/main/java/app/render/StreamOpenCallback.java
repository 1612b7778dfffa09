/*
 * When a stream is opening, paths that are neither classpath resources nor existing files are
 * resolved through the cache. The cache fetch is tried up to numRetries + 1 times, and the cached
 * stream is returned once it is ready. Otherwise the original stream is returned unchanged.
 * Closing does nothing.
 */
package app.render;

import com.ixledex.io.Cache;
import com.ixledex.io.IStreamCallback;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.threading.TaskQueue;

import java.io.File;

public final class StreamOpenCallback implements IStreamCallback {
    @Override
    public final void close(StreamCloseState closeState, Stream stream) {
    }

    @Override
    public final Stream open(StreamOpenState openState, Stream stream) {
        switch (openState) {
            case Opening:
                // The cache is used only when the path is neither a classpath resource nor an
                // existing file. An entry of an archive (zip:<archive>!/<entry>) is as local as
                // the archive.
                String path = stream.getPath();
                // For example, "zip:/data/a.zip!/x.png" becomes "/data/a.zip", which is then
                // checked as a resource or file.
                if (path.startsWith("zip:") && path.indexOf("!/") > 0) {
                    path = path.substring(4, path.indexOf("!/"));
                }
                if (this.getClass().getResource(path) == null && !new File(path).exists()) {
                    Cache cache = Cache.get();
                    Cache.AsyncStream asyncStream = cache.get(stream);
                    int retries = 0;
                    // Each pass either queues the async stream on the cache worker and waits until
                    // that queue is empty, or yields if a fetch is already computing. With
                    // numRetries = 2 there are at most three passes.
                    while (retries <= cache.numRetries) {
                        if (!asyncStream.isComputing()) {
                            final TaskQueue producerTaskQueue = new TaskQueue();
                            producerTaskQueue.queue(asyncStream, cache.worker);
                            producerTaskQueue.waitQueueEmpty();
                        } else {
                            ParserUtils.yield();
                        }
                        if (asyncStream.isReady()) {
                            stream = (Stream) asyncStream.get();
                            break;
                        }
                        retries++;
                    }
                    // retries exceeds numRetries only when the loop ends without the break, so the
                    // message is logged only when the stream never became ready.
                    if (retries > cache.numRetries) {
                        Log.printf("Cache: Stream not found %s\n", new Object[]{stream});
                    }
                }
                break;
        }
        return stream;
    }
}

package tasks;

import androidx.media3.common.util.Consumer;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the release callback (ExecutorService::shutdown) that media3's Loader hands to its
 * releasable executor; the copied ExecutorAdapter and Loader hold it under this name.
 */
public final class SerialTaskRunner implements Consumer<ExecutorService> {
    public final int kind;

    public SerialTaskRunner(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(ExecutorService executor) {
        executor.shutdown();
    }
}

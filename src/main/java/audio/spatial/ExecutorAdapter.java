/*
 * Adapts an ExecutorService to the plain Executor interface by passing every command straight to
 * it.
 */
package audio.spatial;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import tasks.SerialTaskRunner;

public final class ExecutorAdapter implements Executor {
    public final ExecutorService executor;
    public final SerialTaskRunner delegate;

    public ExecutorAdapter(ExecutorService executor, SerialTaskRunner delegate) {
        this.executor = executor;
        this.delegate = delegate;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable command) {
        // Rejection after shutdown is whatever the wrapped service does.
        this.executor.execute(command);
    }
}

/*
 * Runs one Loadable at a time on its own single-thread executor, through a LoadTask bound to the
 * caller's Looper and reporting to a LoaderCallback. startLoading must be called from a Looper
 * thread and only while no task is held. cancelLoading and release both stop the current task;
 * release also queues an optional callback and then shuts the executor down.
 */
package app.loader;

import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

import app.concurrent.SerialTaskRunner;
import app.loadcontrol.LoadAction;
import app.media.DelegatingRunnable;
import app.player.core.PreferredProviderComparator;
import app.util.IconFactory;
import audio.spatial.ExecutorAdapter;

public final class Loader {
    public static final LoadAction CONTINUE_LOADING = new LoadAction(0, -9223372036854775807L, false);
    public static final LoadAction RETRY_LOAD = new LoadAction(2, -9223372036854775807L, false);
    public static final LoadAction FATAL_LOAD = new LoadAction(3, -9223372036854775807L, false);
    public LoadTask loadTask;
    public IOException fatalException;
    public final ExecutorAdapter executor;

    public Loader(String name) {
        this(new ExecutorAdapter(java.util.concurrent.Executors.newSingleThreadExecutor(new PreferredProviderComparator("ExoPlayer:Loader:".concat(name))), new SerialTaskRunner(13)));
    }

    /**
     * Throws NullPointerException when no load is held.
     */
    public final void cancelLoading() {
        LoadTask loadTask = this.loadTask;
        loadTask.getClass();
        loadTask.cancel(false);
    }

    public final boolean isLoading() {
        return this.loadTask != null;
    }

    /**
     * The optional callback is handed to the executor before shutdown, because tasks submitted
     * after shutdown would be rejected.
     */
    public final void release(ReleaseCallback releaseCallback) {
        LoadTask loadTask = this.loadTask;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        ExecutorAdapter adapter = this.executor;
        if (releaseCallback != null) {
            adapter.execute(new DelegatingRunnable(4, releaseCallback));
        }
        SerialTaskRunner serialTaskRunner = adapter.delegate;
        adapter.executor.shutdown();
    }

    public Loader(ExecutorAdapter executor) {
        this.executor = executor;
    }

    public final void startLoading(Loadable loadable, LoaderCallback callback, int minRetryCount) {
        // Looper.myLooper returns null off a Looper thread, and getClass turns that into an
        // immediate NullPointerException.
        Looper myLooper = Looper.myLooper();
        myLooper.getClass();
        // A new load clears the error left by the previous one.
        this.fatalException = null;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        LoadTask loadTask = new LoadTask(this, myLooper, loadable, callback, minRetryCount, elapsedRealtime);
        // Only one load may be active; a second start while loadTask is still set fails this check
        // before the new task starts.
        IconFactory.checkState(this.loadTask == null);
        this.loadTask = loadTask;
        loadTask.start();
    }
}

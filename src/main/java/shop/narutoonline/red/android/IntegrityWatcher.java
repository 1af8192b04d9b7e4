/*
 * A self-reposting runnable: each run calls check and schedules itself again, and stop sets the
 * flag and removes the queued post.
 */
package shop.narutoonline.red.android;

/**
 * Repeats IntegrityMonitor.check every 10 s on the activity's main handler until stop.
 */
public final class IntegrityWatcher implements Runnable {
    public final IntegrityMonitor monitor;
    public boolean stopped;

    public IntegrityWatcher(IntegrityMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        if (stopped) return;
        monitor.check();
        // stopped is read again after check, so a stop during it is not undone by a new post.
        if (!stopped) monitor.activity.mainHandler.postDelayed(this, 10000L);
    }

    public void stop() {
        stopped = true;
        monitor.activity.mainHandler.removeCallbacks(this);
    }
}

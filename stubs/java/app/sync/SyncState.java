package app.sync;

/**
 * Stand-in for the Cast SDK's internal request tracker (DelegatingRunnable kind 16 is its timeout):
 * LOCK guards every tracker, a pending request is finished once with status 15 (TIMEOUT).
 */
public final class SyncState {
    public static final Object LOCK = new Object();
    public int status = -1;

    public boolean isPending() {
        return status < 0;
    }

    public void finish(int status) {
        this.status = status;
    }
}

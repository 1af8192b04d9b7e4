/*
 * Delivers a LoadException to a LoadCallback for a type-1 DispatchTask, skipping delivery when the
 * parent's ApiClient has shut down or the callback is null.
 */
package app.iptv;

public final class ErrorDispatchTask implements Runnable {
    public final int taskType;
    public final DispatchTask parent;
    public final LoadCallback callback;
    public final LoadException error;

    public ErrorDispatchTask(DispatchTask dispatchTask, LoadCallback loadCallback, LoadException apiException, int i) {
        this.taskType = i;
        this.parent = dispatchTask;
        this.callback = loadCallback;
        this.error = apiException;
    }

    @Override
    public final void run() {
        // Both branches act alike; type 0 carries a LoadException from the callable and type 1 a
        // wrapped unexpected exception.
        switch (this.taskType) {
            case 0:
                if (!((ApiClient) this.parent.owner).shutdown && this.callback != null) {
                    this.callback.onError(this.error);
                    return;
                }
                return;
            default:
                if (!((ApiClient) this.parent.owner).shutdown && this.callback != null) {
                    this.callback.onError(this.error);
                    return;
                }
                return;
        }
    }
}

/*
 * Ends a still-current session with DLNA_LOAD_FAILED and passes the failed flag through; a closed
 * session or one with a newer generation is left alone.
 */
package shop.narutoonline.red.android.cast;

public final class LoadFailedTask implements Runnable {
    public final CastSession2 session;
    public final int generation;
    public final boolean failed;

    public LoadFailedTask(CastSession2 session, int generation, boolean failed) {
        this.session = session;
        this.generation = generation;
        this.failed = failed;
    }

    @Override
    public void run() {
        if (!session.closed && generation == session.sessionId) {
            session.finishWithError("DLNA_LOAD_FAILED", failed);
        }
    }
}

/*
 * Applies a stop result on the handler for a still-current session. Mode 0 means the receiver
 * confirmed the stop. Any other mode clears stopping and ends the session with
 * DLNA_STOP_UNCONFIRMED and the failure flag.
 */
package shop.narutoonline.red.android.cast;

public final class StopResultTask implements Runnable {
    public final CastStateTask owner;
    public final int generation;
    public final int mode;

    public StopResultTask(CastStateTask owner, int generation, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public void run() {
        if (mode == 0) {
            if (!owner.session.closed && generation == owner.session.sessionId) {
                owner.session.stop(true);
            }
        } else if (!owner.session.closed && generation == owner.session.sessionId) {
            owner.session.stopping = false;
            owner.session.finishWithError("DLNA_STOP_UNCONFIRMED", true);
        }
    }
}

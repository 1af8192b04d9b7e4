package shop.narutoonline.red.android.cast;

/**
 * Handles the result of a stop request. sessionId is the stop generation at request time, and
 * results for any other generation are ignored.
 */
public final class CastStatusCallback implements t1.o_2 {

    public final int sessionId;
    public final CastSession owner;

    public CastStatusCallback(CastSession owner, int sessionId) {
        this.owner = owner;
        this.sessionId = sessionId;
    }

    @Override
    public final void a(t1.n_2 result) {
        CastSession owner = this.owner;
        t1.n_2 event = (n1.l_2) result;
        if (CastSession.isReleased(owner)) {
            return;
        }
        if (!CastSession.isStopRequested(owner) || this.sessionId != CastSession.getStopGeneration(owner)) {
            return;
        }
        // A positive code means the stop failed; clearing the flag lets a later stop be requested.
        if (event.a().g > 0) {
            CastSession.setStopRequested(owner, false);
            ((CastSessionCallback) CastSession.getEventSink(owner)).sendState("CAST_STOP_FAILED", true);
            return;
        }
        l1.q_2 status = CastSession.getRemoteClient(owner).d();
        // The remote status must belong to the same current session, and its k must be 1, before
        // the stop completes locally.
        if (CastSession.getSessionManager(owner).c() == CastSession.getCurrentSession(owner)
                && status != null && CastSession.getStatusSessionId(status) == CastSession.getLastSessionId(owner)
                && status.k == 1) {
            ((CastSession2) ((CastSessionCallback) CastSession.getEventSink(owner)).owner).stop(true);
            return;
        }
        n1.i_2 remoteClient = CastSession.getRemoteClient(owner);
        w1.q_2.b();
        if (remoteClient.w()) {
            n1.i_2.y(new n1.j_2(remoteClient, 6));
        } else {
            n1.i_2.v();
        }
        // Check again shortly whether the stop has taken effect
        CastSession.getMainHandler(owner).postDelayed(new CastRunnable(this.sessionId, 0, this), 500L);
    }
}

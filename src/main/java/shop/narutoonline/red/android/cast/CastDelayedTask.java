/*
 * Runnable that carries a token and a payload and, depending on kind, either reports a Cast
 * connection timeout or delivers DLNA discovery results. Kind 0 treats target as a CastSession and
 * sends CAST_CONNECT_TIMEOUT only while that session is live, the token still equals its
 * generation, its route target is the payload object and no current session exists. Any other kind
 * treats target as a CastRunnable whose own target is a CastSession2, and stores the payload list
 * only if that session is open and its sessionId equals the token.
 */
package shop.narutoonline.red.android.cast;

import java.util.List;

public final class CastDelayedTask implements Runnable {

    public final int kind;
    /**
     * Snapshot of a generation or session id taken when the task was created; a mismatch at run
     * time means the task is stale and it returns silently.
     */
    public final int token;
    public final Object target;
    public final Object payload;

    public CastDelayedTask(int token, int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CastSession session = (CastSession) target;
                // Time out only if this connection attempt is still current and no session has started
                if (CastSession.isReleased(session)) {
                    return;
                }
                if (token != CastSession.getGeneration(session)) {
                    return;
                }
                // Identity comparison, so a route replaced by an equal but distinct object still
                // cancels the timeout.
                if (CastSession.getRouteTarget(session) != (RouteSummary) payload) {
                    return;
                }
                if (CastSession.getCurrentSession(session) != null) {
                    return;
                }
                CastSession.notifyEvent(session, "CAST_CONNECT_TIMEOUT", false);
                return;
            default:
                if (((CastSession2) ((CastRunnable) target).target).closed || token != ((CastSession2) ((CastRunnable) target).target).sessionId) {
                    return;
                }
                CastSession2 searchSession = (CastSession2) ((CastRunnable) target).target;
                // Both fields are written before refreshDevices is called on the same thread.
                searchSession.searchExhausted = true;
                searchSession.dlnaDevices = (List) payload;
                CastSession2.refreshDevices(searchSession);
                return;
        }
    }
}

package shop.narutoonline.red.android.cast;

/**
 * owner is cast to CastSession in the session callbacks but to CastSession2 in refresh and
 * sendState. Which methods work depends on the object passed in.
 */
public final class CastSessionCallback implements m1.n_2, CastEventSink {

    public final Object owner;

    public CastSessionCallback(Object owner) {
        this.owner = owner;
    }

    @Override
    public final void a(m1.l_2 rawSession, int code) {
        m1.c_2 castSession = (m1.c_2) rawSession;
        CastSession session = (CastSession) owner;
        // Only the current session reports a lost connection; events from older sessions are
        // dropped.
        if (castSession == CastSession.getCurrentSession(session)) {
            ((CastSessionCallback) CastSession.getEventSink(session)).sendState("CAST_CONNECTION_LOST", true);
        }
    }

    @Override
    public final void b(m1.l_2 rawSession, int code) {
        m1.c_2 castSession = (m1.c_2) rawSession;
        CastSession session = (CastSession) owner;
        if (CastSession.matchesSession(session, castSession)) {
            CastSession.notifyEvent(session, "CAST_CONNECT_FAILED", false);
        }
    }

    public final void refresh() {
        CastSession2.refreshDevices((CastSession2) owner);
    }

    @Override
    public final void d(m1.l_2 rawSession) {
        m1.c_2 castSession = (m1.c_2) rawSession;
        CastSession session = (CastSession) owner;
        if (CastSession.isReleased(session)) {
            return;
        }
        // Keeps the first matching session that is not the one already requested; an existing
        // pending session is never replaced.
        if (CastSession.matchesSession(session, castSession) && castSession != CastSession.getRequestedSession(session) && CastSession.getPendingSession(session) == null) {
            CastSession.setPendingSession(session, castSession);
        }
    }

    @Override
    public final void e(m1.l_2 rawSession, int code) {
        m1.c_2 castSession = (m1.c_2) rawSession;
        CastSession session = (CastSession) owner;
        if (!CastSession.isReleased(session)) {
            // Ending the current session stops with false, unlike a completed remote stop, which
            // passes true.
            if (castSession == CastSession.getCurrentSession(session)) {
                ((CastSession2) ((CastSessionCallback) CastSession.getEventSink(session)).owner).stop(false);
            }
        }
    }

    @Override
    public final void f(m1.l_2 rawSession) {
    }

    @Override
    public final void g(m1.l_2 rawSession, int code) {
        m1.c_2 castSession = (m1.c_2) rawSession;
        CastSession session = (CastSession) owner;
        if (castSession == CastSession.getCurrentSession(session)) {
            CastSession.notifyEvent(session, "CAST_CONNECTION_LOST", true);
        }
    }

    @Override
    public final void h(m1.l_2 rawSession, String sessionId) {
    }

    /**
     * Finishes the CastSession2 owner with this code and flag.
     */
    public final void sendState(String code, boolean flag) {
        ((CastSession2) owner).finishWithError(code, flag);
    }

    @Override
    public final void k(m1.l_2 rawSession, String sessionId) {
        m1.c_2 castSession = (m1.c_2) rawSession;
        CastSession.connectSession((CastSession) owner, castSession);
    }

    @Override
    public final void l(m1.l_2 rawSession, boolean wasSuspended) {
        m1.c_2 castSession = (m1.c_2) rawSession;
        CastSession session = (CastSession) owner;
        if (castSession == CastSession.getCurrentSession(session)) {
            // A resumed current session refreshes playback; other sessions are ignored.
            CastSession.refreshPlayback(session);
        }
    }
}

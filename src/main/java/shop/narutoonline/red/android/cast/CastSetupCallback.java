package shop.narutoonline.red.android.cast;

/**
 * Completes cast setup. sessionId is the generation at request time, and results for an older
 * generation are discarded.
 */
public final class CastSetupCallback implements M1.c_2, M1.b_2 {

    public final int sessionId;
    public final CastSession owner;

    public CastSetupCallback(CastSession owner, int sessionId) {
        this.owner = owner;
        this.sessionId = sessionId;
    }

    @Override
    public final void a(Object result) {
        m1.a_2 castContext = (m1.a_2) result;
        CastSession session = this.owner;
        if (CastSession.isReleased(session) || this.sessionId != CastSession.getGeneration(session)) {
            return;
        }
        CastSession.setCastContext(session, castContext);
        w1.q_2.b();
        // The session manager and media router must be stored before the listener and route
        // callback are registered on them.
        CastSession.setSessionManager(session, castContext.c);
        CastSession.setMediaRouter(session, O0.J_2.d(CastSession.getAppContext(session)));
        CastSession.getSessionManager(session).a(CastSession.getSessionListener(session));
        CastSession.getMediaRouter(session).a(CastSession.getCastContext(session).a(), CastSession.getRouteCallback(session), 5);
        ((CastSessionCallback) CastSession.getEventSink(session)).refresh();
    }

    @Override
    public final void j(Exception exception) {
        CastSession session = this.owner;
        if (CastSession.isReleased(session)) {
            return;
        }
        if (this.sessionId != CastSession.getGeneration(session)) {
            return;
        }
        ((CastSessionCallback) CastSession.getEventSink(session)).refresh();
    }
}

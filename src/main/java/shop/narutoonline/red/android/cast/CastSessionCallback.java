/*
 * Bridges Cast framework session events to the app's session objects; owner is cast to CastSession
 * in the listener methods and to CastSession2 in refresh and sendState, so which methods are
 * usable depends on what the instance was built with. Resume failure, suspension, resume and end
 * act only when the event's session is the one currently tracked, and start failure only when
 * matchesSession accepts it. onSessionStarting records a pending session and onSessionStarted
 * hands the session to connectSession. Errors go out through the event sink, a CastSessionCallback
 * whose owner is a CastSession2.
 */
package shop.narutoonline.red.android.cast;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

public final class CastSessionCallback implements SessionManagerListener<Session>, CastEventSink {

    public final Object owner;

    public CastSessionCallback(Object owner) {
        this.owner = owner;
    }

    @Override
    public final void onSessionResumeFailed(Session rawSession, int code) {
        com.google.android.gms.cast.framework.CastSession castSession =
                (com.google.android.gms.cast.framework.CastSession) rawSession;
        CastSession session = (CastSession) owner;
        // Identity check: a resume failure for any other session is ignored.
        if (castSession == CastSession.getCurrentSession(session)) {
            ((CastSessionCallback) CastSession.getEventSink(session)).sendState("CAST_CONNECTION_LOST", true);
        }
    }

    @Override
    public final void onSessionStartFailed(Session rawSession, int code) {
        com.google.android.gms.cast.framework.CastSession castSession =
                (com.google.android.gms.cast.framework.CastSession) rawSession;
        CastSession session = (CastSession) owner;
        // Start failures are filtered with matchesSession instead of an identity check against the
        // current session.
        if (CastSession.matchesSession(session, castSession)) {
            CastSession.notifyEvent(session, "CAST_CONNECT_FAILED", false);
        }
    }

    public final void refresh() {
        CastSession2.refreshDevices((CastSession2) owner);
    }

    @Override
    public final void onSessionStarting(Session rawSession) {
        com.google.android.gms.cast.framework.CastSession castSession =
                (com.google.android.gms.cast.framework.CastSession) rawSession;
        CastSession session = (CastSession) owner;
        if (CastSession.isReleased(session)) {
            return;
        }
        // A pending session is recorded only when none is set yet, the session matches and it is
        // not the one already requested; later starting events leave the first pending session in
        // place.
        if (CastSession.matchesSession(session, castSession) && castSession != CastSession.getRequestedSession(session) && CastSession.getPendingSession(session) == null) {
            CastSession.setPendingSession(session, castSession);
        }
    }

    @Override
    public final void onSessionEnded(Session rawSession, int code) {
        com.google.android.gms.cast.framework.CastSession castSession =
                (com.google.android.gms.cast.framework.CastSession) rawSession;
        CastSession session = (CastSession) owner;
        if (!CastSession.isReleased(session)) {
            // Ending the current session stops the CastSession2 behind the event sink with false;
            // CastStatusCallback calls the same stop with true once a remote stop is confirmed.
            if (castSession == CastSession.getCurrentSession(session)) {
                ((CastSession2) ((CastSessionCallback) CastSession.getEventSink(session)).owner).stop(false);
            }
        }
    }

    @Override
    public final void onSessionEnding(Session rawSession) {
    }

    @Override
    public final void onSessionSuspended(Session rawSession, int code) {
        com.google.android.gms.cast.framework.CastSession castSession =
                (com.google.android.gms.cast.framework.CastSession) rawSession;
        CastSession session = (CastSession) owner;
        if (castSession == CastSession.getCurrentSession(session)) {
            // Suspension only reports CAST_CONNECTION_LOST with flag true; it does not stop the
            // session as onSessionEnded does.
            CastSession.notifyEvent(session, "CAST_CONNECTION_LOST", true);
        }
    }

    @Override
    public final void onSessionResuming(Session rawSession, String sessionId) {
    }

    /**
     * Owner must be a CastSession2 here; the code and flag go straight to finishWithError.
     */
    public final void sendState(String code, boolean flag) {
        ((CastSession2) owner).finishWithError(code, flag);
    }

    @Override
    public final void onSessionStarted(Session rawSession, String sessionId) {
        com.google.android.gms.cast.framework.CastSession castSession =
                (com.google.android.gms.cast.framework.CastSession) rawSession;
        // No released or identity check here: connectSession receives the session from every
        // started event.
        CastSession.connectSession((CastSession) owner, castSession);
    }

    @Override
    public final void onSessionResumed(Session rawSession, boolean wasSuspended) {
        com.google.android.gms.cast.framework.CastSession castSession =
                (com.google.android.gms.cast.framework.CastSession) rawSession;
        CastSession session = (CastSession) owner;
        if (castSession == CastSession.getCurrentSession(session)) {
            // Only a resume of the current session refreshes playback.
            CastSession.refreshPlayback(session);
        }
    }
}

/*
 * Receives the outcome of obtaining the CastContext; both outcomes are ignored if the session is
 * released or the captured sessionId no longer equals its generation. On success it stores the
 * context, session manager and media router on the CastSession, registers the session listener and
 * a route callback on the merged selector, then refreshes the device list. On failure it only
 * refreshes the list and leaves the Cast fields unset.
 */
package shop.narutoonline.red.android.cast;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class CastSetupCallback implements OnSuccessListener<CastContext>, OnFailureListener {

    public final int sessionId;
    public final CastSession owner;

    public CastSetupCallback(CastSession owner, int sessionId) {
        this.owner = owner;
        this.sessionId = sessionId;
    }

    @Override
    public final void onSuccess(CastContext result) {
        CastContext castContext = result;
        CastSession session = this.owner;
        if (CastSession.isReleased(session) || this.sessionId != CastSession.getGeneration(session)) {
            return;
        }
        // The context must be stored first, because the addCallback call below reads the merged
        // selector back from the stored context.
        CastSession.setCastContext(session, castContext);
        CastSession.setSessionManager(session, castContext.getSessionManager());
        CastSession.setMediaRouter(session, MediaRouter.getInstance(CastSession.getAppContext(session)));
        CastSession.getSessionManager(session).addSessionManagerListener(CastSession.getSessionListener(session));
        // The flags ask MediaRouter for active scanning and discovery while this callback stays
        // registered.
        CastSession.getMediaRouter(session).addCallback(CastSession.getCastContext(session).getMergedSelector(), CastSession.getRouteCallback(session),
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN | MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        ((CastSessionCallback) CastSession.getEventSink(session)).refresh();
    }

    @Override
    public final void onFailure(Exception exception) {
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

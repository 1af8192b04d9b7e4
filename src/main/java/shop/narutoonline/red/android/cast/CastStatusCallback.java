/*
 * Handles the result of a remote media request made during a stop, tied to the stop generation
 * captured at construction. A failing status code clears the stop flag and reports
 * CAST_STOP_FAILED. Otherwise the stop is finished locally only once the remote status confirms
 * it; if not yet confirmed, it requests fresh status and schedules CastRunnable kind 0 after 500
 * ms, which calls confirmStop if the same stop is still pending.
 */
package shop.narutoonline.red.android.cast;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

public final class CastStatusCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {

    public final int sessionId;
    public final CastSession owner;

    public CastStatusCallback(CastSession owner, int sessionId) {
        this.owner = owner;
        this.sessionId = sessionId;
    }

    @Override
    public final void onResult(RemoteMediaClient.MediaChannelResult result) {
        CastSession owner = this.owner;
        RemoteMediaClient.MediaChannelResult event = result;
        if (CastSession.isReleased(owner)) {
            return;
        }
        if (!CastSession.isStopRequested(owner) || this.sessionId != CastSession.getStopGeneration(owner)) {
            return;
        }
        // Any positive status code counts as failure; zero or negative codes go on to the
        // confirmation check.
        if (event.getStatus().getStatusCode() > 0) {
            CastSession.setStopRequested(owner, false);
            ((CastSessionCallback) CastSession.getEventSink(owner)).sendState("CAST_STOP_FAILED", true);
            return;
        }
        MediaStatus status = CastSession.getRemoteClient(owner).getMediaStatus();
        // The remote status must belong to the same current session, and its player state must be 1 (idle), before
        // the stop completes locally.
        if (CastSession.getSessionManager(owner).getCurrentCastSession() == CastSession.getCurrentSession(owner)
                && status != null && CastSession.getStatusSessionId(status) == CastSession.getLastSessionId(owner)
                && status.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
            ((CastSession2) ((CastSessionCallback) CastSession.getEventSink(owner)).owner).stop(true);
            return;
        }
        RemoteMediaClient remoteClient = CastSession.getRemoteClient(owner);
        // Fresh status is requested so the remote side reports again before the delayed re-check
        // runs.
        remoteClient.requestStatus();
        // Check again shortly whether the stop has taken effect
        CastSession.getMainHandler(owner).postDelayed(new CastRunnable(this.sessionId, 0, this), 500L);
    }
}

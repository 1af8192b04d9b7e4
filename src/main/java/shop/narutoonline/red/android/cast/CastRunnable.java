/*
 * Runnable that dispatches on kind to a deferred action, each guarded by a token that must still
 * match the target session's generation or id, so work scheduled for an earlier attempt does
 * nothing after a restart or close. Kind 0 confirms a pending Cast stop; kinds 1, 2, 4 and the
 * default end a CastSession2 with an error code; kind 3 reports relay unavailability through a
 * CastSessionCallback. Kind 5 runs DLNA discovery under a multicast lock and posts the result to
 * the session handler as a CastDelayedTask of kind 1.
 */
package shop.narutoonline.red.android.cast;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;

public final class CastRunnable implements Runnable {

    public final int kind;
    public final int token;
    public final Object target;

    public CastRunnable(int token, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CastStatusCallback callback = (CastStatusCallback) target;
                CastSession session = callback.owner;
                // Second half of CastStatusCallback's 500 ms re-check: the stop is confirmed only
                // if a stop is still requested under the same stop generation.
                if (!CastSession.isStopRequested(session) || token != CastSession.getStopGeneration(session)) {
                    return;
                }
                CastSession.confirmStop(session);
                return;
            case 1:
                if (((PlayPauseSeekTask) target).session.closed || token != ((PlayPauseSeekTask) target).session.sessionId) {
                    return;
                }
                CastSession2 session2 = ((PlayPauseSeekTask) target).session;
                session2.commandPending = false;
                session2.finishWithError("DLNA_COMMAND_FAILED", true);
                return;
            case 2:
                if (((CastStateTask) target).session.closed || token != ((CastStateTask) target).session.sessionId) {
                    return;
                }
                ((CastStateTask) target).session.finishWithError("DLNA_CONNECTION_LOST", true);
                return;
            case 3:
                if (((CastSession2) ((CastSessionCallback) ((LoadTask) target).owner).owner).closed || token != ((CastSession2) ((CastSessionCallback) ((LoadTask) target).owner).owner).sessionId) {
                    return;
                }
                ((CastSessionCallback) ((LoadTask) target).owner).sendState("CAST_RELAY_UNAVAILABLE", false);
                return;
            case 4:
                if (((CastSession2) ((LoadTask) target).owner).closed || token != ((CastSession2) ((LoadTask) target).owner).sessionId) {
                    return;
                }
                ((CastSession2) ((LoadTask) target).owner).finishWithError("CAST_RELAY_UNAVAILABLE", true);
                return;
            case 5:
                CastSession2 searchSession = (CastSession2) target;
                // Starting from an empty list means an exception during lock setup or discovery
                // still posts a result, just an empty one.
                List candidates = Collections.emptyList();
                WifiManager.MulticastLock multicastLock = null;
                // Hold a multicast lock while scanning the local network for DLNA renderers
                try {
                    WifiManager wifiManager = (WifiManager) searchSession.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        multicastLock = wifiManager.createMulticastLock("DALRED-cast-discovery");
                        // Not reference counted, so one release undoes the acquire; the finally
                        // block releases only if the lock is still held.
                        multicastLock.setReferenceCounted(false);
                        multicastLock.acquire();
                    }
                    candidates = PlaybackSession.discoverRenderers();
                } catch (Exception ignored) {
                } finally {
                    if (multicastLock != null && multicastLock.isHeld()) {
                        multicastLock.release();
                    }
                }
                // Passing this as the target lets CastDelayedTask reach the CastSession2 through
                // this.target; forwarding the same token drops the delivery if the session closed
                // or restarted during the scan.
                searchSession.handler.post(new CastDelayedTask(token, 1, this, candidates));
                return;
            default:
                if (((ConnectTask) target).session.closed || token != ((ConnectTask) target).session.sessionId) {
                    return;
                }
                ((ConnectTask) target).session.finishWithError("DLNA_LOAD_FAILED", false);
                return;
        }
    }
}

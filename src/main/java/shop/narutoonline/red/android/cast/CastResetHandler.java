/*
 * Progress listener that refreshes the owning CastSession's playback on every progress report from
 * the remote media client, ignoring the position and duration it is given.
 */
package shop.narutoonline.red.android.cast;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Same effect as CastResetTask, reached through the progress callback.
 */
public final class CastResetHandler implements RemoteMediaClient.ProgressListener {

    public final CastSession owner;

    public CastResetHandler(CastSession owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgressUpdated(long progressMs, long durationMs) {
        CastSession.refreshPlayback(owner);
    }
}

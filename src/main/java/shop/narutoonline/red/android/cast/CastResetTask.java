/*
 * Remote media client callback that calls CastSession.refreshPlayback for its owner on each status
 * update, without filtering anything itself.
 */
package shop.narutoonline.red.android.cast;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class CastResetTask extends RemoteMediaClient.Callback {

    public final CastSession owner;

    public CastResetTask(CastSession owner) {
        this.owner = owner;
    }

    @Override
    public final void onStatusUpdated() {
        CastSession.refreshPlayback(owner);
    }
}

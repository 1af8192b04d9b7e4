/*
 * Handles the receiver's reply to a load sent by CastSession.loadMedia. Replies are dropped once
 * the session is released or a stop is pending, and a positive status code reports the load as
 * rejected.
 */
package shop.narutoonline.red.android.cast;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

public final class LoadResultListener implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
  public final CastSession owner;

  public LoadResultListener(CastSession owner) {
    this.owner = owner;
  }

  @Override
  public final void onResult(RemoteMediaClient.MediaChannelResult result) {
    if (CastSession.isReleased(owner) || CastSession.isStopRequested(owner)) {
      return;
    }
    // Status codes above zero mean the receiver rejected the load.
    boolean failed = result.getStatus().getStatusCode() > 0;
    if (failed) {
      CastSession.notifyEvent(owner, "CAST_LOAD_REJECTED", true);
    } else {
      // This must be set before the refresh, because updatePlaybackState confirms the load only
      // when pausedReported is true.
      CastSession.setPausedReported(owner, true);
      CastSession.refreshPlayback(owner);
    }
  }
}

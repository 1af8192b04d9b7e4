package shop.narutoonline.red.android;

import app.iptv.LoadCallback;
import app.iptv.LoadException;
import app.iptv.StreamInfo;

/**
 * On a new URL for the current stream, stores it and reopens. Otherwise it falls back to
 * retryPlayback and, if that declines, reports url.
 */
public final class StreamLoadCallback implements LoadCallback {
   public final StreamInfo channel;
   public final MainActivityEventListener owner;
   public final long time;
   public final String url;

   public StreamLoadCallback(MainActivityEventListener owner, StreamInfo channel, long time, String url) {
      this.owner = owner;
      this.channel = channel;
      this.time = time;
      this.url = url;
   }

   @Override
   public final void onError(LoadException error) {
      MainActivityEventListener owner = this.owner;
      // Results are dropped once the activity is paused, finishing or destroyed.
      if (owner.activity.resumed && !owner.activity.isFinishing() && !owner.activity.isDestroyed()) {
         StreamInfo stream = this.channel;
         long time = this.time;
         if (!owner.retryPlayback(stream, time)) {
            owner.onPlayerMessage(this.url);
         }

      }
   }

   @Override
   public final void onSuccess(Object result) {
      String title = (String)result;
      MainActivityEventListener owner = this.owner;
      if (owner.activity.resumed && !owner.activity.isFinishing()) {
         MainActivity activity = owner.activity;
         if (!activity.isDestroyed()) {
            StreamInfo stream = this.channel;
            long time = this.time;
            // The identity check ignores results for a stream that is no longer current; an empty
            // or unchanged URL counts as no result.
            if (activity.currentStream == stream && title != null && !title.isEmpty() && !title.equals(stream.url)) {
               stream.url = title;
               activity.openStream(stream, time, "player".equals(activity.screenMode));
            } else if (!owner.retryPlayback(stream, time)) {
               owner.onPlayerMessage(this.url);
            }
         }
      }
   }
}

/*
 * Retries playback after a delay for either MainActivity or a VideoPlayerView. It first checks
 * that nothing changed since it was scheduled. The activity path compares the saved token with
 * playbackGeneration and the saved stream by identity. The player path compares the saved
 * timestamp with the player's generation and the token with its retry counter. An outdated
 * instance returns without effect.
 */
package shop.narutoonline.red.android;

import android.view.KeyEvent;
import app.iptv.StreamInfo;
import app.media2.PlaybackState;
import app.media2.VideoPlayerView;

public final class PlaybackRetryRunnable implements Runnable {
   public final int action;
   public final KeyEvent.Callback target;
   public final long timestamp;
   public final int token;
   public final Object info;

   public PlaybackRetryRunnable(MainActivity activity, int token, StreamInfo info, long timestamp, int action) {
      this.action = action;
      this.target = activity;
      this.token = token;
      this.info = info;
      this.timestamp = timestamp;
   }

   @Override
   public final void run() {
      switch (this.action) {
         case 0: {
            MainActivity activity = (MainActivity)this.target;
            long counter = (long)activity.playbackGeneration;
            long time = this.timestamp;
            
            // Reopens only when the token matches, the same StreamInfo instance is still current
            // and the player screen is showing; while the activity is not resumed it sets
            // resumePlaybackPending instead of opening.
            if ((long)this.token == counter && activity.currentStream == this.info && "player".equals(activity.screenMode)) {
               if (activity.resumed) {
                  activity.openStream((StreamInfo)this.info, time, true);
               } else {
                  activity.resumePlaybackPending = true;
               }
            }
            return;
         }
            
         case 1: {
            MainActivity activity = (MainActivity)this.target;
            long counter = (long)activity.playbackGeneration;
            long time = this.timestamp;
            
            if ((long)this.token == counter && activity.currentStream == this.info && "player".equals(activity.screenMode)) {
               if (activity.resumed) {
                  activity.openStream((StreamInfo)this.info, time, true);
               } else {
                  activity.resumePlaybackPending = true;
               }
            }
            return;
         }
            
         // Reached only through the second constructor, which sets action 2; here timestamp holds
         // the player generation and info holds a PlaybackState.
         default: {
            long time = this.timestamp;
            VideoPlayerView player = (VideoPlayerView)this.target;
            long generation = player.generation;
            
            if (time != generation || player.released || player.source == null || !player.playWhenReady || (long)this.token != player.retryCounters.b) {
               return;
            }
            
            // The pending retry bookkeeping is cleared before preparing, whether or not preparing
            // then succeeds.
            player.retryTask = null;
            player.pendingState = null;
            player.pendingToken.value = -1;
            
            PlaybackState state = (PlaybackState)this.info;
            long position;
            
            // Live streams restart at 0. An unseeked position within the first 2 seconds is raised
            // to the source start position: positionMs 1500 with startPosition 30000 resumes at
            // 30000, and 5000 resumes at 5000.
            if (state.live) {
               position = 0L;
            } else if (!player.userSeeked && state.positionMs <= 2000L) {
               position = Math.max(state.positionMs, player.source.startPosition);
            } else {
               position = state.positionMs;
            }
            
            // A LinkageError reports ENGINE_UNAVAILABLE and a RuntimeException keeps NETWORK; any
            // other Throwable propagates out of run.
            String error = "NETWORK";
            
            try {
               player.prepareMediaPlayer(position);
               return;
            } catch (LinkageError e) {
               error = "ENGINE_UNAVAILABLE";
            } catch (RuntimeException e) {
            }
            
            player.failWithError(error);
            return;
         }
      }
   }

   public PlaybackRetryRunnable(VideoPlayerView player, long timestamp, int token, PlaybackState state) {
      this.action = 2;
      this.target = player;
      this.timestamp = timestamp;
      this.token = token;
      this.info = state;
   }
}

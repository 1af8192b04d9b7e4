/*
 * Runs deferred playback for one catalog item on behalf of MainActivity. Every action first clears
 * the item's locked flag and refreshes the current screen. It then either tunes to the item as a
 * channel or plays it as a movie. The activity, item, autoplay flag and action code are fixed at
 * construction, so each run of an instance repeats the same step.
 */
package shop.narutoonline.red.android;

import app.episodes.ChannelGuideView;
import app.iptv.CatalogItem;

public final class ChannelPlayRunnable implements Runnable {
   public final int action;
   public final MainActivity activity;
   public final boolean autoPlay;
   public final CatalogItem channel;

   public ChannelPlayRunnable(MainActivity activity, CatalogItem channel, boolean autoPlay, int action) {
      this.action = action;
      this.activity = activity;
      this.channel = channel;
      this.autoPlay = autoPlay;
   }

   @Override
   public final void run() {
      boolean autoPlay = this.autoPlay;
      MainActivity activity = this.activity;
      CatalogItem channel = this.channel;
      ChannelGuideView liveView;
      // Actions 0 and 1 take the same path; any other value, negatives included, falls to the
      // movie branch.
      switch (this.action) {
         case 0: {
            // Clearing the flag before refreshCurrentScreen means the refresh already sees the
            // item as unlocked.
            channel.locked = false;
            int initialZero = MainActivity.initialZero;
            activity.refreshCurrentScreen();
            liveView = activity.liveView;
            // The guide view may be null, in which case only the channel switch happens.
            if (liveView != null) {
               liveView.selectChannel(channel.id);
            }

            activity.switchChannel(channel, autoPlay);
            break;
         }
         case 1: {
            channel.locked = false;
            int initialZero = MainActivity.initialZero;
            activity.refreshCurrentScreen();
            liveView = activity.liveView;
            if (liveView != null) {
               liveView.selectChannel(channel.id);
            }

            activity.switchChannel(channel, autoPlay);
            break;
         }
         default: {
            channel.locked = false;
            int initialZero = MainActivity.initialZero;
            activity.refreshCurrentScreen();
            MainActivity.playMovie(activity, channel, autoPlay);
         }
      }

   }
}

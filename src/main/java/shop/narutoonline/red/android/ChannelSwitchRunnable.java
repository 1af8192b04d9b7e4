/*
 * Applies a deferred follow-up to a catalog item for MainActivity. Each action clears the item's
 * locked flag and refreshes the current screen. It then previews the item in the guide, reloads
 * the current channel, or opens the item. The action code given at construction picks the branch,
 * so every run of one instance takes the same path.
 */
package shop.narutoonline.red.android;

import app.episodes.ChannelGuideView;
import app.iptv.CatalogItem;

public final class ChannelSwitchRunnable implements Runnable {
   public final int action;
   public final MainActivity activity;
   public final CatalogItem channel;

   public ChannelSwitchRunnable(MainActivity activity, CatalogItem channel, int action) {
      this.action = action;
      this.activity = activity;
      this.channel = channel;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      CatalogItem channel = this.channel;
      ChannelGuideView liveView;
      // Actions 0 and 1 share one path, 2 reloads the activity's current channel, and every other
      // value opens the item.
      switch (this.action) {
         case 0: {
            channel.locked = false;
            int initialZero = MainActivity.initialZero;
            activity.refreshCurrentScreen();
            liveView = activity.liveView;
            // Without a guide view the preview still runs; only the selection is skipped.
            if (liveView != null) {
               liveView.selectChannel(channel.id);
            }

            activity.previewChannel(channel);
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

            activity.previewChannel(channel);
            break;
         }
         case 2: {
            channel.locked = false;
            int initialZero = MainActivity.initialZero;
            activity.refreshCurrentScreen();
            // This item is only unlocked here, since reloadCurrentChannel receives just the
            // activity and not the item.
            MainActivity.reloadCurrentChannel(activity);
            break;
         }
         default: {
            channel.locked = false;
            int initialZero = MainActivity.initialZero;
            activity.refreshCurrentScreen();
            activity.openItem(channel);
         }
      }

   }
}

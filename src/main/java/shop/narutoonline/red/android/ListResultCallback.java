/*
 * Receives a loaded program list for one channel and pushes it into MainActivity's guide and
 * player views. This happens only while that channel is still the current one, so results arriving
 * after a channel change are dropped. The action code chosen at construction decides which views
 * are updated and which null and screen-mode checks apply. Every branch that applies calls
 * updateNextProgramEnd with the same list first.
 */
package shop.narutoonline.red.android;

import app.iptv.CatalogItem;
import app.iptv.LoadCallback;
import app.iptv.LoadException;

import java.util.List;

public final class ListResultCallback implements LoadCallback {
   public final int action;
   public final MainActivity activity;
   public final CatalogItem channel;

   public ListResultCallback(MainActivity activity, CatalogItem channel, int action) {
      this.action = action;
      this.activity = activity;
      this.channel = channel;
   }

   private final void handleFailure(LoadException error) {
   }

   private final void handleTimeout(LoadException error) {
   }

   private final void handleRetry(LoadException error) {
   }

   private final void handleCancel(LoadException error) {
   }

   @Override
   public final void onError(LoadException error) {
      int action = this.action;
   }

   @Override
   public final void onSuccess(Object result) {
      List programs;
      MainActivity activity;
      // Action 0 updates the guide without a null check and the player only in player mode. Action
      // 1 updates whichever views exist, in any mode. Action 2 requires player mode and a player
      // view and skips the guide. Any other value null-checks both views and updates the player
      // only in player mode.
      switch(this.action) {
      case 0:
         // The result is cast to a raw List with no element check, so a non-List result throws
         // ClassCastException here.
         programs = (List)result;
         activity = this.activity;
         // Channels are matched by id with equals, so a different CatalogItem instance with the
         // same id still counts as current.
         if (activity.currentChannel != null && activity.currentChannel.id.equals(this.channel.id)) {
            MainActivity.updateNextProgramEnd(activity, programs);
            activity.liveView.updateEpgInfo(programs);
            if (activity.playerView != null && "player".equals(activity.screenMode)) {
               activity.playerView.setEpg(programs);
            }
         }
         break;
      case 1:
         programs = (List)result;
         activity = this.activity;
         if (activity.currentChannel != null && activity.currentChannel.id.equals(this.channel.id)) {
            MainActivity.updateNextProgramEnd(activity, programs);
            if (activity.playerView != null) {
               activity.playerView.setEpg(programs);
            }

            if (activity.liveView != null) {
               activity.liveView.updateEpgInfo(programs);
            }
         }
         break;
      case 2:
         programs = (List)result;
         activity = this.activity;
         if ("player".equals(activity.screenMode) && activity.playerView != null && activity.currentChannel != null && activity.currentChannel.id.equals(this.channel.id)) {
            MainActivity.updateNextProgramEnd(activity, programs);
            activity.playerView.setEpg(programs);
         }
         break;
      default:
         programs = (List)result;
         activity = this.activity;
         if (activity.currentChannel != null && activity.currentChannel.id.equals(this.channel.id)) {
            MainActivity.updateNextProgramEnd(activity, programs);
            if (activity.liveView != null) {
               activity.liveView.updateEpgInfo(programs);
            }

            if (activity.playerView != null && "player".equals(activity.screenMode)) {
               activity.playerView.setEpg(programs);
            }
         }
      }

   }
}

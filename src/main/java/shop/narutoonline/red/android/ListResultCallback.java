package shop.narutoonline.red.android;

import iptv.ChannelItem;
import app.iptv.LoadCallback;
import app.iptv.LoadException;

import java.util.List;

/**
 * Receives a program list for one channel. Replies for a channel other than the current item are
 * dropped, so a late reply cannot overwrite the guide of a newer channel.
 */
public final class ListResultCallback implements LoadCallback {
   public final int action;
   public final MainActivity activity;
   public final ChannelItem channel;

   public ListResultCallback(MainActivity activity, ChannelItem channel, int action) {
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
      switch(this.action) {
      case 0:
         programs = (List)result;
         activity = this.activity;
         if (activity.currentItem != null && activity.currentItem.channelId.equals(this.channel.channelId)) {
            // The deadline is updated before either view, whatever the screen.
            MainActivity.updateEpgDeadline(activity, programs);
            activity.liveView.updateEpgInfo(programs);
            // Action 0 updates the player overlay only on the player screen.
            if (activity.playerView != null && "player".equals(activity.screenMode)) {
               activity.playerView.updateProgram(programs);
            }
         }
         break;
      case 1:
         programs = (List)result;
         activity = this.activity;
         if (activity.currentItem != null && activity.currentItem.channelId.equals(this.channel.channelId)) {
            MainActivity.updateEpgDeadline(activity, programs);
            // Action 1 updates the overlay on any screen and checks the guide for null.
            if (activity.playerView != null) {
               activity.playerView.updateProgram(programs);
            }

            if (activity.liveView != null) {
               activity.liveView.updateEpgInfo(programs);
            }
         }
         break;
      case 2:
         programs = (List)result;
         activity = this.activity;
         // Action 2 only acts on the player screen and never touches the guide.
         if ("player".equals(activity.screenMode) && activity.playerView != null && activity.currentItem != null && activity.currentItem.channelId.equals(this.channel.channelId)) {
            MainActivity.updateEpgDeadline(activity, programs);
            activity.playerView.updateProgram(programs);
         }
         break;
      default:
         programs = (List)result;
         activity = this.activity;
         if (activity.currentItem != null && activity.currentItem.channelId.equals(this.channel.channelId)) {
            MainActivity.updateEpgDeadline(activity, programs);
            if (activity.liveView != null) {
               activity.liveView.updateEpgInfo(programs);
            }

            // The default action updates the guide if present, and the overlay only on the player
            // screen.
            if (activity.playerView != null && "player".equals(activity.screenMode)) {
               activity.playerView.updateProgram(programs);
            }
         }
      }

   }
}

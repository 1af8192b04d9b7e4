/*
 * Carries out one MainActivity chore chosen by an action code fixed at construction. The chores
 * are back handling, pausing playback, focusing the login form, a sleep countdown, showing the
 * match schedule, periodic progress saving, hiding the favorite banner, refreshing favorite alerts
 * and a login refresh. Several actions re-post this same instance on mainHandler, which makes it a
 * repeating timer. That timer stops once its condition fails or the activity is finishing.
 */
package shop.narutoonline.red.android;

import app.episodes.PlayerOverlayView;
import app.player.PlayerHost;
import app.iptv.TaskCallable;

import android.widget.Toast;
import android.view.View;

public final class MainActivityActionRunnable implements Runnable {
   public final int action;
   public final MainActivity activity;

   public MainActivityActionRunnable(MainActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      switch (this.action) {
         case 0: {
            int initialZero = MainActivity.initialZero;
            activity.handleBack();
            break;
         }
         case 1: {
            int initialZero = MainActivity.initialZero;
            // The pause is skipped while the activity is finishing or destroyed, and the player
            // and the cast session are each optional; action 8 repeats this same step.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
               if (activity.videoPlayer != null) {
                  activity.videoPlayer.pause();
               }

               if (activity.castSession != null) {
                  activity.castSession.setRestricted(true);
               }
            }
            break;
         }
         case 2:
            if ("login".equals(activity.screenMode) && activity.loginView != null) {
               activity.loginView.focusFirstField();
            }
            break;
         case 3:
            // A countdown runs only when both the minute setting and the deadline are positive;
            // otherwise the label below shows the end-of-item mode or is cleared.
            if (activity.sleepMinutes > 0 && activity.sleepDeadlineMillis > 0L) {
               long remaining = activity.sleepDeadlineMillis - System.currentTimeMillis();
               // Once the deadline has passed, the timer is reset and playback ends, by closing
               // the player in player mode or by stopping playback elsewhere, and nothing is
               // re-posted; Toast duration 1 is LENGTH_LONG and 0 below is LENGTH_SHORT.
               if (remaining <= 0L) {
                  activity.setSleepTimer(0, false);
                  Toast.makeText(activity, "Despertador: reprodu\u00e7\u00e3o encerrada.", 1).show();
                  if ("player".equals(activity.screenMode)) {
                     activity.closePlayer(true);
                     return;
                  }

                  activity.stopPlayback();
                  return;
               }

               // sleepTriggered makes the 30-second warning show once per countdown instead of on
               // every 15-second tick.
               if (!activity.sleepTriggered && remaining <= 30000L) {
                  activity.sleepTriggered = true;
                  Toast.makeText(activity, "Despertador: encerrando em 30s.", 0).show();
               }

               if (activity.playerView != null) {
                  // Rounds up to whole minutes: 61000 ms remaining gives (61000 + 59999) / 60000 =
                  // 2, shown as "Parar em 2m", while 1000 ms gives 1.
                  long minutes = Math.max(1L, (remaining + 59999L) / 60000L);
                  activity.playerView.setSleepTimerLabel("Parar em " + minutes + "m");
               }

               if (!activity.isFinishing()) {
                  // Re-checks every 15 seconds, so playback stops on the first tick at or after
                  // the deadline.
                  activity.mainHandler.postDelayed(this, 15000L);
               }
               break;
            }

            if (activity.playerView != null) {
               int minutesSetting = activity.sleepMinutes;
               PlayerOverlayView overlay = activity.playerView;
               String label;
               // A setting of -1 shows the stop-at-end label; any other setting without a
               // countdown clears the label.
               if (minutesSetting == -1) {
                  label = "Parar ao fim";
               } else {
                  label = "";
               }

               overlay.setSleepTimerLabel(label);
            }
            break;
         case 4:
            if (!activity.isFinishing() && "home".equals(activity.screenMode)) {
               activity.showMatchSchedule(true);
               return;
            }
            break;
         case 5:
            // The flag is cleared first and set again only when another 15-second save is
            // scheduled. Saving repeats only for a non-live stream whose last reported state is
            // playing.
            activity.autoNextScheduled = false;
            activity.saveProgress();
            if (activity.currentStream != null && !activity.currentStream.isLive && activity.lastPlaybackState != null && activity.lastPlaybackState.playing) {
               activity.autoNextScheduled = true;
               activity.mainHandler.postDelayed(this, 15000L);
            }
            break;
         case 6:
            if (activity.favoriteBanner != null) {
               activity.favoriteBanner.setVisibility(View.GONE);
               return;
            }
            break;
         case 7: {
            int initialZero = MainActivity.initialZero;
            activity.refreshFavoriteAlerts();
            if (!activity.isFinishing()) {
               // Alerts refresh every 60 seconds until the activity is finishing.
               activity.mainHandler.postDelayed(this, 60000L);
               return;
            }
            break;
         }
         case 8: {
            int initialZero = MainActivity.initialZero;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
               if (activity.videoPlayer != null) {
                  activity.videoPlayer.pause();
               }

               if (activity.castSession != null) {
                  activity.castSession.setRestricted(true);
               }
            }
            break;
         }
         default:
            if (!activity.isFinishing() && "login".equals(activity.screenMode) && activity.contentManager != null) {
               // While a refresh is in flight or the login form is busy, the attempt goes to
               // scheduleLoginRefresh instead of submitting a second task.
               if (activity.retryPending || activity.loginView != null && activity.loginView.busy) {
                  activity.scheduleLoginRefresh();
                  return;
               }

               // retryPending is set before submission, so a run that comes before the task
               // completes takes the branch above.
               activity.retryPending = true;
               PlayerHost callback = new PlayerHost(8, this);
               TaskCallable task = new TaskCallable(1, activity.contentManager);
               activity.contentManager.client.submitTask(task, callback);
               return;
            }
      }

   }
}

package shop.narutoonline.red.android;

import app.media.DelegatingRunnable;

public final class PauseStateListener implements MainActivity.NetworkCallbacks.Listener {
   public final MainActivity activity;

   public PauseStateListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onAvailable() {
      // Only a lost-then-available transition posts work. Repeated availability callbacks are
      // ignored until onLost sets the flag again.
      if (this.activity.networkLost) {
         this.activity.networkLost = false;
         this.activity.mainHandler.post(new DelegatingRunnable(20, this));
      }

   }

   @Override
   public final void onLost() {
      this.activity.networkLost = true;
   }
}

package shop.narutoonline.red.android;

import app.media.DelegatingRunnable;

public final class PauseStateListener implements MainActivity.ConnectivityWatcher.NetworkListener {
   public final MainActivity activity;

   public PauseStateListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onNetworkAvailable() {
      // Only a lost-then-available transition posts work. Repeated availability callbacks are
      // ignored until onNetworkLost sets the flag again.
      if (this.activity.networkLost) {
         this.activity.networkLost = false;
         this.activity.mainHandler.post(new DelegatingRunnable(20, this));
      }

   }

   @Override
   public final void onNetworkLost() {
      this.activity.networkLost = true;
   }
}

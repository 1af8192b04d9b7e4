/*
 * Wraps platform calls that need Android 8.0 (API 26) or later: a notification channel with
 * importance 2 (IMPORTANCE_LOW), a picture-in-picture parameter builder, and starting a foreground
 * service.
 */
package shop.narutoonline.red.android;

import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;

public abstract class PlatformCompat {
   public static NotificationChannel createChannel(String channelId) {
      return new NotificationChannel(channelId, "Transmitir", 2);
   }

   public static PictureInPictureParams.Builder newPipParamsBuilder() {
      return new PictureInPictureParams.Builder();
   }

   public static void startService(Context context, Intent intent) {
      context.startForegroundService(intent);
   }
}

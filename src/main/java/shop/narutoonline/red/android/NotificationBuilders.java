/*
 * Creates a builder bound to the channel id without creating the channel; NotificationChannels
 * does that first.
 */
package shop.narutoonline.red.android;

import android.app.Notification;
import android.content.Context;

/**
 * Notification.Builder with a channel needs API 26, so callers must check the SDK level first.
 */
public abstract class NotificationBuilders {
   public static Notification.Builder create(Context context, String channelId) {
      return new Notification.Builder(context, channelId);
   }
}

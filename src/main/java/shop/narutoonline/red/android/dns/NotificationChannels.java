/*
 * Builds a low-importance notification channel named "Turbo DNS" for the given id; it needs API 26
 * or later, and the caller must register it.
 */
package shop.narutoonline.red.android.dns;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannels {
    public static NotificationChannel createChannel(String channelId) {
        return new NotificationChannel(channelId, "Turbo DNS",
                NotificationManager.IMPORTANCE_LOW);
    }
}

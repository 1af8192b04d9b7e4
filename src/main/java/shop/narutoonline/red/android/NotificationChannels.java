/*
 * Returns a builder for the channel, creating it with a fixed name and description the first time
 * it is missing.
 */
package shop.narutoonline.red.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * API 26 only, so callers must check the SDK level first. On API 26+ a notification posted to a
 * channel that does not exist is dropped, so the channel is created before the builder is made.
 */
public abstract class NotificationChannels {

    public static Notification.Builder builderFor(Context context, NotificationManager manager, String channelId) {
        // An existing channel is left untouched, so its importance and texts stay as first created
        // or as the user changed them.
        if (manager.getNotificationChannel(channelId) == null) {
            // Default importance makes the alert sound and show in the status bar.
            NotificationChannel channel = new NotificationChannel(channelId, "Alertas do Meu Time",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Avisa 30 minutos antes dos jogos do seu time favorito.");
            manager.createNotificationChannel(channel);
        }
        return NotificationBuilders.create(context, channelId);
    }
}

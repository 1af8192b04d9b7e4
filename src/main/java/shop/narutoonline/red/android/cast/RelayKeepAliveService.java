/*
 * Runs as a foreground service with an ongoing notification while media is sent to a device on the
 * local network. When the task is removed or the service is destroyed, it runs the stop task held
 * in pendingStopTask. On Android 8 and later the notification builder comes from a channel helper.
 * On Android 10 and later the foreground start goes through a helper that passes a service type.
 */
package shop.narutoonline.red.android.cast;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import shop.narutoonline.red.android.NotificationBuilders;
import shop.narutoonline.red.android.PlatformCompat;

public final class RelayKeepAliveService extends Service {
    /**
     * Static handoff slot for the task to run when the service ends; both end callbacks clear it
     * before running it, so onTaskRemoved followed by onDestroy runs it only once unless it is set
     * again in between.
     */
    public static ServerAcceptTask pendingStopTask;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        // Android 8 and later require a notification channel, so the helper creates the channel
        // through the manager before returning a builder tied to that channel id.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? RelayKeepAliveService.NotificationChannelCompat.newNotificationBuilder(this, manager, "dalred_cast")
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("DAL RED")
                .setContentText("Transmitindo para um aparelho da sua rede")
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_TRANSPORT);
        // The launch intent can be null; the notification is then shown without a tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE is added only from API 23, the first level where the constant exists.
            builder.setContentIntent(PendingIntent.getActivity(
                    this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= 29) {
            RelayKeepAliveService.ForegroundCompat.startForegroundCompat(
                    this, 4301, notification);
        } else {
            startForeground(4301, notification);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate this service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        ServerAcceptTask task = pendingStopTask;
        pendingStopTask = null;
        if (task != null) task.run();
        stopSelf();
    }

    @Override public void onDestroy() {
        ServerAcceptTask task = pendingStopTask;
        pendingStopTask = null;
        if (task != null) task.run();
        super.onDestroy();
    }

    /**
     * The service is only started, never bound, so binding yields null.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
    @TargetApi(26)
    public static final class NotificationChannelCompat {
        public static Notification.Builder newNotificationBuilder(Context context, NotificationManager manager, String channelId) {
            // Without a manager no channel is created, but the builder still uses the given
            // channel id.
            if (manager != null) {
                manager.createNotificationChannel(PlatformCompat.createChannel(channelId));
            }
            return NotificationBuilders.create(context, channelId);
        }

        public static void startActivity(Context context, Intent launch) {
            PlatformCompat.startService(context, launch);
        }

        private NotificationChannelCompat() {
        }
    }
    @TargetApi(29)
    public static final class ForegroundCompat {
        public static void startForegroundCompat(Service service, int notificationId, Notification notification) {
            WindowInsetsCompat.startForegroundWithType(service, notificationId, notification);
        }

        private ForegroundCompat() {
        }
    }
}

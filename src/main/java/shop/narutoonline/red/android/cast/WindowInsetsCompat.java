/*
 * Static one-line wrappers around platform calls found only in newer Android versions: building
 * WindowInsets, starting a foreground service with the connected-device type, and binding a
 * service with an executor. Keeping these calls in one class lets callers behind a version check
 * reach them without calling the newer APIs directly.
 */
package shop.narutoonline.red.android.cast;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Insets;
import android.view.WindowInsets;

import java.util.concurrent.Executor;

import binding.ServiceConnectionListener;

public abstract class WindowInsetsCompat {
    public static WindowInsets.Builder newBuilder() {
        return new WindowInsets.Builder();
    }

    public static void startForegroundWithType(Service service, int notificationId, Notification notification) {
        // The three-argument startForeground overload exists only from Android 10, which is why
        // the caller that reaches it is marked for API 29.
        service.startForeground(notificationId, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static boolean bindServiceCompat(Context context, Intent intent, Executor executor, ServiceConnectionListener connection) {
        // Returns the platform's answer: true when the bind request was accepted.
        return context.bindService(intent, 4225, executor, connection);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }
}
